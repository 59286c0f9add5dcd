/*
 * Checks Story and its nested text, file and gradient types. The main check is that the
 * newline-based serial form written by toSerial parses back through fromSerial with each field
 * intact, including parts that are absent. It also covers building text stories from received
 * attachments and protobuf messages, finding a file story's media file, and expiry. Text story
 * serial lines run: background color, text background color, text foreground color, style ordinal
 * and text, with the gradient following after "g=".
 */
package io.pelvilin.equation.model;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import io.pelvilin.equation.model.Story.FileStory;
import io.pelvilin.equation.model.Story.Gradient;
import io.pelvilin.equation.model.Story.Style;
import io.pelvilin.equation.model.Story.TextStory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whispersystems.signalservice.api.messages.SignalServiceTextAttachment;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

/**
 * Jobs 7 to 10 of shared/JOBS.md.
 */
class StoryTest {

  /**
   * Serializes, splits on newlines and parses, the same path a stored story takes.
   */
  static Story readBack(Story story) {
    return Story.fromSerial(List.of(story.toSerial().split("\n")));
  }

  @Test
  void textStorySerialFormRoundTrips() {
    Group group = new Group();
    group.setGib(GroupTest.bytes(1));
    Story story = new Story();
    story.setExpiration(1234);
    story.setGroup(group);
    story.setAuthor(new User("author-uuid"));
    story.setDistributionListId(List.of("a", "b"));
    Gradient gradient = new Gradient(Optional.of(45), List.of(1, 2), List.of(0f, 1f));
    story.setTextStory(new TextStory(7, gradient, 8, 9, Style.SERIF.ordinal(), "hi"));

    Story back = readBack(story);
    assertEquals(1234, back.getExpiration());
    // The group id read back is the Base64 of the identifier bytes set on the group.
    assertEquals(Base64.getEncoder().encodeToString(GroupTest.bytes(1)), back.groupId().get());
    assertEquals("author-uuid", back.authorId().get());
    assertEquals(List.of("a", "b"), back.getDistributionListId());
    TextStory text = back.textStory().get();
    assertEquals(Optional.of(7), text.getBackgroundColor());
    assertEquals(Optional.of(8), text.getTextBackgroundColor());
    assertEquals(Optional.of(9), text.getTextForegroundColor());
    assertEquals("hi", text.getText().get());
    assertEquals(gradient.toSerial(), text.getBackgroundGradient().get().toSerial());
    // The style is stored as its ordinal on a line of its own.
    assertTrue(text.toSerial().contains("\n" + Style.SERIF.ordinal() + "\n"));
  }

  @Test
  void fileStorySerialFormAndMissingParts() {
    Story story = new Story();
    story.setFileStory(new FileStory(Path.of("/tmp/s"), "image/png", Optional.of("cap")));
    FileStory file = readBack(story).fileStory().get();
    assertEquals("image/png", file.getContentType());
    assertEquals(Path.of("/tmp/s"), file.getDestination());
    assertEquals("cap", file.getCaption().get());

    story.setFileStory(new FileStory(Path.of("/tmp/s"), "image/png", Optional.empty()));
    Story back = readBack(story);
    assertTrue(back.fileStory().get().getCaption().isEmpty());
    // A story without a group, author or text story reads back with each of them empty.
    assertTrue(back.groupId().isEmpty() && back.authorId().isEmpty());
    assertTrue(back.textStory().isEmpty());

    // Gradient fields are separated by ";": angle, color count, colors, position count, positions.
    // Here an angle of -1 reads as absent, one color 5, zero positions.
    Gradient noAngle = Gradient.fromSerial("-1;1;5;0;");
    assertTrue(noAngle.getAngle().isEmpty());
    assertEquals(List.of(5), noAngle.getColors());
    assertTrue(noAngle.getPositions().isEmpty());
  }

  @Test
  void textStoryFromReceivedAttachments() {
    SignalServiceTextAttachment.Gradient g =
            new SignalServiceTextAttachment.Gradient(Optional.of(90), List.of(1, 2), List.of(0f, 1f));
    TextStory fromGradient = new TextStory(SignalServiceTextAttachment.forGradientBackground(
            Optional.of("t"), Optional.of(SignalServiceTextAttachment.Style.BOLD), Optional.of(3),
            Optional.of(4), Optional.empty(), g));
    assertEquals("t", fromGradient.getText().get());
    assertEquals(Optional.of(3), fromGradient.getTextForegroundColor());
    assertEquals(Optional.of(4), fromGradient.getTextBackgroundColor());
    // Angle 90, two colors 1 and 2, two positions 0.0 and 1.0.
    assertEquals("90;2;1;2;2;0.0;1.0;", fromGradient.getBackgroundGradient().get().toSerial());
    assertEquals("-1\n4\n3\n2\nt\n", fromGradient.toSerial().split("g=")[0]);

    TextStory solid = new TextStory(SignalServiceTextAttachment.forSolidBackground(Optional.of("s"),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), 6));
    assertEquals(Optional.of(6), solid.getBackgroundColor());
    assertTrue(solid.getBackgroundGradient().isEmpty());

    SignalServiceProtos.TextAttachment.Builder proto = SignalServiceProtos.TextAttachment.newBuilder()
            .setText("p").setColor(5).setTextBackgroundColor(6).setTextForegroundColor(7)
            .setTextStyle(SignalServiceProtos.TextAttachment.Style.SCRIPT);
    TextStory fromSolidProto = new TextStory(proto.build());
    // A proto without a gradient gives solid color 5, text background 6, foreground 7, the SCRIPT
    // ordinal and the text.
    assertEquals("5\n6\n7\n" + Style.SCRIPT.ordinal() + "\np\n", fromSolidProto.toSerial());
    assertTrue(fromSolidProto.getBackgroundGradient().isEmpty());

    proto.setGradient(SignalServiceProtos.TextAttachment.Gradient.newBuilder().setAngle(30)
            .addColors(1).addPositions(0.5f));
    // Angle 30, one color 1, one position 0.5.
    assertEquals("30;1;1;1;0.5;",
            new TextStory(proto.build()).getBackgroundGradient().get().toSerial());
  }

  /**
   * Counts this process's open descriptors through /proc/self/fd, so it works only on Linux. The
   * listing's own descriptor is counted each time, which keeps two counts comparable.
   */
  static long openFiles() throws Exception {
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      return fds.count();
    }
  }

  @Test
  void fileStoryMediaIsFirstVisibleRegularFile(@TempDir Path dir) throws Exception {
    FileStory story = new FileStory(dir, "image/png", Optional.empty());
    Files.createFile(dir.resolve(".hidden"));
    Files.createDirectory(dir.resolve("sub"));
    // A hidden file and a subdirectory are both skipped, so no media is found yet.
    assertNull(story.getMedia());
    long open = openFiles();
    for (int i = 0; i < 20; i++) {
      story.getMedia();
    }
    // Twenty lookups must leave the descriptor count unchanged, so no lookup may leave a directory
    // listing open.
    assertEquals(open, openFiles(), "each lookup closes its listing");
    Path media = Files.createFile(dir.resolve("photo.png"));
    assertEquals(media, story.getMedia());
  }

  @Test
  void expiryComparesWithCurrentMillis() {
    Story story = new Story();
    // Sixty seconds ahead of the current time is not yet expired.
    story.setExpiration(System.currentTimeMillis() + 60_000);
    assertFalse(story.isExpired());
    // One millisecond in the past already counts as expired.
    story.setExpiration(System.currentTimeMillis() - 1);
    assertTrue(story.isExpired());
  }
}
