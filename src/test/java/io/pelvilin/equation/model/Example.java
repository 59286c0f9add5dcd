/*
 * Builds a group from a fixed 32-byte master key with two random member uuids and one admin, then
 * attaches it to a text story with a gradient background. It prints the story's serial form,
 * parses that text back and prints the copy's group id, author, text and gradient. Any key built
 * from the same bytes gives the same group identifier on every run.
 */
package io.pelvilin.equation.model;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.signal.libsignal.zkgroup.groups.GroupMasterKey;

/**
 * The README's example: a text story posted to a group, written in its serial form and read back.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    byte[] key = new byte[32];
    Arrays.fill(key, (byte) 7);
    Group group = new Group(new GroupMasterKey(key));
    group.setName("Friends");
    String alice = UUID.randomUUID().toString();
    String bob = UUID.randomUUID().toString();
    group.setMemberUuids(List.of(alice, bob));
    group.setAdminUuids(List.of(alice));

    Story story = new Story();
    // 86_400_000 ms is 24 hours, so the story expires one day after now.
    story.setExpiration(System.currentTimeMillis() + 86_400_000L);
    story.setGroup(group);
    story.setAuthor(new User(alice));
    story.setDistributionListId(List.of("close-friends"));
    Story.Gradient gradient = new Story.Gradient(Optional.of(90), List.of(0xFF0000FF, 0xFF00FF00),
            List.of(0f, 1f));
    story.setTextStory(new Story.TextStory(0xFF000000, gradient, 0, 0xFFFFFFFF,
            Story.Style.BOLD.ordinal(), "Hello, friends"));

    String serial = story.toSerial();
    System.out.println(serial);
    // fromSerial takes a list of lines, so the serial string is split on newlines first.
    Story back = Story.fromSerial(List.of(serial.split("\n")));
    System.out.println("group:    " + back.groupId().orElse(""));
    System.out.println("author:   " + back.authorId().orElse(""));
    System.out.println("text:     " + back.textStory().get().getText().orElse(""));
    System.out.println("gradient: " + back.textStory().get().getBackgroundGradient().get().toSerial());
  }
}
