/*
 * Models a posted story: its author, optional group, distribution list ids, either text or file
 * content, a timestamp and an expiry time, plus a line-based text format. toSerial writes
 * key=value header lines in a fixed order (expires, optional group, author and dist, then type)
 * and appends the content's own lines. fromSerial reads the headers in that same order and hands
 * the remaining lines to TextStory.fromSerial or FileStory.fromSerial. Group and author are
 * written as ids and come back only as groupId and authorId; the timestamp is not part of the
 * format. Gradient packs itself into one semicolon-separated line inside the text block.
 */
package io.pelvilin.equation.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.whispersystems.signalservice.api.messages.SignalServiceTextAttachment;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

public class Story {

  private User author;
  /**
   * Set if the story was posted to a group.
   */
  private Optional<Group> group;

  /**
   * Within this class, authorId and groupId are filled by fromSerial; a live story instead carries
   * the author and group objects.
   */
  private Optional<String> authorId;
  private Optional<String> groupId;
  /**
   * Written by toSerial as one comma-joined dist= line and split on commas again by fromSerial.
   */
  private List<String> distributionListId;
  private List<StoryDistributionList> storyDistributionList;
  private Optional<TextStory> textStory;
  private Optional<FileStory> fileStory;
  private long timestamp;
  private long expiration;

  private static final Logger LOG = Logger.getLogger(Story.class.getName());

  public Story() {
    this.group = Optional.empty();
    this.authorId = Optional.empty();
    this.groupId = Optional.empty();
    this.distributionListId = new LinkedList<>();
    this.storyDistributionList = new LinkedList<>();
    this.textStory = Optional.empty();
    this.fileStory = Optional.empty();
  }

  /**
   * @return the author
   */
  public User getAuthor() {
    return author;
  }

  /**
   * @param newAuthor the author to set
   */
  public void setAuthor(User newAuthor) {
    this.author = newAuthor;
  }

  public void setDistributionListId(List<String> listId) {
    // A null list becomes an empty immutable list, so toSerial's isEmpty check never meets null.
    if (listId == null) {
      listId = List.of();
    }
    this.distributionListId = listId;
  }

  /**
   * @return the distributionListId
   */
  public List<String> getDistributionListId() {
    return distributionListId;
  }

  /**
   * @param list the distributionList to set
   */
  public void setDistributionList(List<StoryDistributionList> list) {
    this.storyDistributionList = list;
  }

  /**
   * @return the distributionList
   */
  public List<StoryDistributionList> getDistributionList() {
    return storyDistributionList;
  }

  /**
   * @param fileStory the fileStory to set
   */
  public void setFileStory(FileStory fileStory) {
    this.fileStory = Optional.of(fileStory);
  }

  /**
   * @param story the story to set
   */
  public void setTextStory(TextStory story) {
    this.textStory = Optional.of(story);
  }

  public void setExpiration(long expiration) {
    this.expiration = expiration;
  }

  public long getExpiration() {
    return expiration;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public boolean isExpired() {
    // Compares wall-clock milliseconds with expiration. An unset expiration of 0 counts as already
    // expired.
    return System.currentTimeMillis() > expiration;
  }

  public void setGroup(Group group) {
    this.group = Optional.of(group);
  }

  public Optional<Group> group() {
    return group;
  }

  public Optional<String> groupId() {
    return groupId;
  }

  public void setGroupId(String id) {
    this.groupId = Optional.of(id);
  }

  public Optional<String> authorId() {
    return authorId;
  }

  public Optional<TextStory> textStory() {
    return textStory;
  }

  public Optional<FileStory> fileStory() {
    return fileStory;
  }

  /**
   * The header order here must match the order fromSerial expects. For example, an expiry of 5000,
   * an author "u1" and text content give "expires=5000", "author=u1", "type=text", then the text
   * block lines.
   */
  public String toSerial() {
    String answer = "expires=" + getExpiration() + "\n";
    User author = getAuthor();
    if (group().isPresent()) {
      answer += "group=" + group().get().getGroupId() + "\n";
    }
    if (author != null) {
      answer += "author=" + author.getUuid() + "\n";
    }
    if(!distributionListId.isEmpty()) {
      String allLists = String.join(",", distributionListId);
      answer += "dist=" + allLists + "\n";
    }
    // A story with neither content writes "unknown", which fromSerial reads back as no content.
    answer += "type=" + (textStory.isPresent() ? "text" : (fileStory.isPresent() ? "file" : "unknown")) + "\n";
    if (textStory.isPresent()) {
      answer += textStory.get().toSerial();
    }
    if (fileStory.isPresent()) {
      answer += fileStory.get().toSerial();
    }
    return answer;
  }

  /**
   * The first line must be expires=, and the value after the first "=" is parsed as a long. Each
   * optional header is recognised by its word appearing anywhere in the line, and the fixed
   * substring offsets skip "group=", "author=", "dist=" and "type=". Given ["expires=5000",
   * "author=u1", "type=text", ...], the group check fails, authorId becomes "u1", and the rest
   * goes to TextStory.fromSerial. An unknown type returns a story with no content.
   */
  public static Story fromSerial(List<String> ser) {
    Story story = new Story();
    int idx;
    String expires;
    int line = 0;
    expires = ser.get(line);
    idx = expires.indexOf("=");
    story.setExpiration(Long.parseLong(expires.substring(idx + 1)));
    line++;
    if (ser.get(line).indexOf("group") > -1) {
      String group = ser.get(line).substring(6);
      story.groupId = Optional.of(group);
      line++;
    }
    if (ser.get(line).indexOf("author") > -1) {
      String author = ser.get(line).substring(7);
      story.authorId = Optional.of(author);
      line++;
    }
    if (ser.get(line).indexOf("dist") > -1) {
      String dists = ser.get(line).substring(5);
      // Arrays.asList gives a fixed-size list backed by the split array.
      story.setDistributionListId(Arrays.asList(dists.split(",")));
      line++;
    }
    String type = ser.get(line).substring(5);
    line++;
    switch (type) {
      case "text" -> {
        // The content parser gets a subList view of only the lines after type=.
        story.setTextStory(TextStory.fromSerial(ser.subList(line, ser.size())));
      }
      case "file" -> {
        story.setFileStory(FileStory.fromSerial(ser.subList(line, ser.size())));
      }
    }
    return story;
  }

  /* STORY CLASSES */
  public static class FileStory {

    private String contentType;
    private Path destination;
    /**
     * Stays null until setMedia or getMedia finds a file.
     */
    private Path media; // resolved lazily from the destination directory
    /**
     * The text attached to the file.
     */
    private Optional<String> caption;

    /**
     * Creates a new file attachment to a story.
     *
     * @param filePath
     * @param contentType
     * @param caption
     */
    public FileStory(Path filePath, String contentType, Optional<String> caption) {
      this.contentType = contentType;
      this.destination = filePath;
      this.caption = caption;
    }

    /**
     * Writes three lines: content type, destination path and caption. An absent caption is written
     * as an empty string with no trailing newline.
     */
    public String toSerial() {
      String answer = contentType + "\n";
      answer += destination.toString() + "\n";
      answer += caption.orElse("");
      return answer;
    }

    public static FileStory fromSerial(List<String> ser) {
      String contentType = ser.get(0);
      Path dest = Path.of(ser.get(1));
      // A missing third line leaves the caption empty.
      String caption = ser.size() > 2 ? ser.get(2) : null;
      return new FileStory(dest, contentType, Optional.ofNullable(caption));
    }

    /**
     * @return the contentType
     */
    public String getContentType() {
      return contentType;
    }

    public Path getDestination() {
      return destination;
    }

    public void setMedia(Path media) {
      this.media = media;
    }

    /**
     * Returns the cached path when set. Otherwise it lists the destination directory and caches
     * the first regular, non-hidden entry the listing yields; entries whose hidden check throws
     * are skipped. If the directory can't be listed, the error is logged and the current value,
     * possibly null, is returned.
     */
    public Path getMedia() {
      try {
        if (media != null) {
          return media;
        }
        // take the first visible regular file in the destination directory
        try (Stream<Path> files = Files.list(destination)) {
          media = files
                .filter(path -> {
                  try {
                    return Files.isRegularFile(path) && !Files.isHidden(path);
                  } catch (IOException ex) {
                    return false;
                  }
                })
                .findFirst()
                .orElse(null);
        }

      } catch (IOException ex) {
        LOG.log(Level.SEVERE, null, ex);
      }
      return media;
    }

    public Optional<String> getCaption() {
      return caption;
    }
  }

  public static class TextStory {

    public Optional<String> getText() {
      return text;
    }

    private Optional<String> text;
    private Optional<Integer> backgroundColor;
    private Optional<Integer> textBackgroundColor;
    private Optional<Integer> textForegroundColor;
    private Optional<Gradient> backgroundGradient;
    private Optional<Style> style;

    {
      this.backgroundColor = Optional.of(0xFFFFFFFF);
      this.textBackgroundColor = Optional.of(0xFFFFFFFF);
      this.textForegroundColor = Optional.of(0xFFFFFFFF);
      this.backgroundGradient = Optional.empty();
      this.style = Optional.of(Style.REGULAR);
    }

    /**
     * @return the backgroundColor
     */
    public Optional<Integer> getBackgroundColor() {
      return backgroundColor;
    }

    /**
     * @return the backgroundGradient
     */
    public Optional<Gradient> getBackgroundGradient() {
      return backgroundGradient;
    }

    /**
     * @return the textBackgroundColor
     */
    public Optional<Integer> getTextBackgroundColor() {
      return textBackgroundColor;
    }

    /**
     * @return the textForegroundColor
     */
    public Optional<Integer> getTextForegroundColor() {
      return textForegroundColor;
    }

    @Deprecated
    public TextStory(int backgroundColor, Integer textBackgroundColor, Integer textForegroundColor,
            Integer style, String txt) {
      this(backgroundColor, null, textBackgroundColor, textForegroundColor, style, txt);
    }

    /**
     * style indexes Style.values(), so 2 gives BOLD. It must be non-null and from 0 to 5, or
     * unboxing or the array lookup throws.
     */
    public TextStory(int backgroundColor, Gradient gradient, Integer textBackgroundColor,
            Integer textForegroundColor, Integer style, String txt) {
      this.backgroundColor = Optional.of(backgroundColor);
      this.backgroundGradient = Optional.ofNullable(gradient);
      this.textBackgroundColor = Optional.ofNullable(textBackgroundColor);
      this.textForegroundColor = Optional.ofNullable(textForegroundColor);
      this.style = Optional.of(Style.values()[style]);
      this.text = Optional.of(txt);
    }

    public TextStory(SignalServiceTextAttachment attachment) {
      this.text = attachment.getText();
      this.backgroundColor = attachment.getBackgroundColor();
      this.textBackgroundColor = attachment.getTextBackgroundColor();
      this.textForegroundColor = attachment.getTextForegroundColor();
      Optional<SignalServiceTextAttachment.Gradient> gradient = attachment.getBackgroundGradient();
      if (gradient.isPresent()) {
        this.backgroundGradient = Optional.of(new Gradient(gradient.get()));
      }
      attachment.getStyle().ifPresent(style -> {
        // The style is mapped by position, so it relies on the library enum's constants lining up
        // with Style's order.
        this.style = Optional.of(Style.values()[style.ordinal()]);
      });
    }

    public TextStory(SignalServiceProtos.TextAttachment attachment) {
      this.text = Optional.of(attachment.getText());
      // Every value here is wrapped as present, even when unset in the message; gradient and style
      // are set only when the message has them.
      this.backgroundColor = Optional.of(attachment.getColor());
      this.textBackgroundColor = Optional.of(attachment.getTextBackgroundColor());
      this.textForegroundColor = Optional.of(attachment.getTextForegroundColor());
      if (attachment.hasGradient()) {
        this.backgroundGradient = Optional.of(new Gradient(attachment.getGradient()));
      }
      if (attachment.hasTextStyle()) {
        int ordinal = attachment.getTextStyle().ordinal();
        this.style = Optional.of(Style.values()[ordinal]);
      }
    }

    public TextStory(Optional<String> text) {
      this.text = text;
    }

    public void setBackgroundGradient(Optional<Gradient> gradient) {
      this.backgroundGradient = gradient;
    }

    /**
     * Writes five lines (background, text background, text foreground, style ordinal, text) and
     * then an optional g= gradient line. A missing color is written as 0xFFFFFFFF, which prints as
     * -1 as an int. Absent text is written as "empty", which fromSerial reads back as that literal
     * text.
     */
    public String toSerial() {
      String answer = String.valueOf(backgroundColor.orElse(0xFFFFFFFF)) + "\n";
      answer += textBackgroundColor.orElse(0xFFFFFFFF) + "\n";
      answer += textForegroundColor.orElse(0xFFFFFFFF) + "\n";
      // style is present from every constructor and from the initializer, so get() has a value
      // here.
      answer += style.get().ordinal() + "\n";
      answer += getText().orElse("empty") + "\n";
      if (backgroundGradient.isPresent()) {
        answer += "g=" + backgroundGradient.get().toSerial();
      }
      return answer;
    }

    /**
     * The first five lines are required and the sixth is read only when it starts with "g=". Any
     * other sixth line is logged and ignored. The six-argument constructor then rebuilds the
     * story, so every color comes back as present.
     */
    public static TextStory fromSerial(List<String> ser) {
      int bgc = Integer.parseInt(ser.get(0));
      int tbgc = Integer.parseInt(ser.get(1));
      int tfgc = Integer.parseInt(ser.get(2));
      int stc = Integer.parseInt(ser.get(3));
      String txt = ser.get(4);
      Gradient g = null;
      if (ser.size() > 5) {
        String ginfo = ser.get(5);
        if (ginfo.startsWith("g=")) {
          ginfo = ginfo.substring(2);
          g = Gradient.fromSerial(ginfo);
        } else {
          LOG.warning("Could not deal with story with line5");
        }
      }
      return new TextStory(bgc, g, tbgc, tfgc, stc, txt);
    }
  }

  public static class Gradient {

    /**
     * An absent angle is stored by toSerial as -1 and read back as absent.
     */
    private final Optional<Integer> angle;
    private final List<Integer> colors;
    private final List<Float> positions;

    public Gradient(Optional<Integer> angle, List<Integer> colors, List<Float> positions) {
      this.angle = angle;
      this.colors = colors;
      this.positions = positions;
    }

    public Gradient(SignalServiceProtos.TextAttachment.Gradient g) {
      angle = Optional.of(g.getAngle());
      colors = g.getColorsList();
      positions = g.getPositionsList();
    }

    public Gradient(SignalServiceTextAttachment.Gradient g) {
      angle = g.getAngle();
      colors = g.getColors();
      positions = g.getPositions();
    }

    /**
     * @return the angle
     */
    public Optional<Integer> getAngle() {
      return angle;
    }

    /**
     * @return the colors
     */
    public List<Integer> getColors() {
      return colors;
    }

    /**
     * @return the positions
     */
    public List<Float> getPositions() {
      return positions;
    }

    /**
     * Writes the angle, the color count, the colors, the position count and the positions, each
     * followed by ";". An angle of 90 with colors [1, 2] and positions [0.0, 1.0] gives
     * "90;2;1;2;2;0.0;1.0;".
     */
    public String toSerial() {
      String answer = String.valueOf(angle.orElse(-1)) + ";";
      answer += colors.size() + ";";
      for (int c : colors) {
        answer += c + ";";
      }
      answer += positions.size() + ";";
      for (float p : positions) {
        answer += p + ";";
      }
      return answer;
    }

    /**
     * The counts locate each run. For "90;2;1;2;2;0.0;1.0;", split drops the trailing empty part;
     * csize 2 takes colors from parts[2] and parts[3], psize is parts[4] = 2, and positions come
     * from parts[5] and parts[6]. A negative angle gives an empty Optional.
     */
    public static Gradient fromSerial(String s) {
      String[] parts = s.split(";");
      int storedAngle = Integer.parseInt(parts[0]);
      Optional<Integer> myAngle = (storedAngle < 0 ? Optional.empty() : Optional.of(storedAngle));
      int csize = Integer.parseInt(parts[1]);
      List<Integer> myColors = new ArrayList<>(csize);
      for (int i = 2; i < 2 + csize; i++) {
        myColors.add(Integer.parseInt(parts[i]));
      }
      int psize = Integer.parseInt(parts[2 + csize]);
      List<Float> myPositions = new ArrayList<>(psize);
      for (int i = 2 + csize + 1; i < 2 + csize + psize + 1; i++) {
        myPositions.add(Float.parseFloat(parts[i]));
      }
      return new Gradient(myAngle, myColors, myPositions);
    }

  }

  /**
   * TextStory stores and reads styles by ordinal, so the order of these constants is part of the
   * serialized format.
   */
  public enum Style {
    DEFAULT,
    REGULAR,
    BOLD,
    SERIF,
    SCRIPT,
    CONDENSED
  }
}
