/*
 * Checks Group against libsignal in several ways: identifier derivation from a master key,
 * rejection of bad key bytes, membership and the rule on when an admin may leave, storage records,
 * merging a newer group, and the deleted and unknown states. Tests that derive an identifier from
 * a master key run only where os.arch matches X86. Tests that set identifier bytes directly, or
 * never derive one, run everywhere. Keys come from bytes(fill), so two keys built with the same
 * fill are equal.
 */
package io.pelvilin.equation.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.signal.libsignal.protocol.util.Hex;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.storage.SignalGroupV2Record;

/**
 * Jobs 1 to 6 of shared/JOBS.md. Tests marked X86 need libsignal's native library.
 */
class GroupTest {

  /**
   * Regex for the os.arch system property; it matches either "amd64" or "x86_64".
   */
  static final String X86 = "amd64|x86_64";

  /**
   * Gives 32 bytes all set to fill, the length GroupMasterKey accepts; key(2) and bytes(2)
   * therefore describe the same key.
   */
  static byte[] bytes(int fill) {
    byte[] b = new byte[32];
    Arrays.fill(b, (byte) fill);
    return b;
  }

  static GroupMasterKey key(int fill) throws Exception {
    return new GroupMasterKey(bytes(fill));
  }

  /**
   * Builds a storage record with a 16-byte all-zero storage id for mk, with the archived flag and
   * a mute time of 5 set. Only blocked varies, so tests can check which record's flag the group
   * kept.
   */
  static SignalGroupV2Record record(GroupMasterKey mk, boolean blocked) {
    return new SignalGroupV2Record.Builder(new byte[16], mk, null).setBlocked(blocked)
            .setArchived(true).setMuteUntil(5).build();
  }

  @Test
  @EnabledIfSystemProperty(named = "os.arch", matches = X86)
  void groupFromMasterKey() throws Exception {
    GroupMasterKey mk = key(1);
    // The expected identifier comes straight from libsignal's derivation, so Group's getters are
    // compared with the library result.
    byte[] id = GroupSecretParams.deriveFromMasterKey(mk).getPublicParams().getGroupIdentifier()
            .serialize();
    Group g = new Group(mk);
    assertArrayEquals(id, g.getIdentifier().serialize());
    assertArrayEquals(id, Group.getIdentifier(mk).serialize());
    assertArrayEquals(id, g.getGib());
    assertArrayEquals(mk.serialize(), g.getMkb());
    assertEquals(Base64.getEncoder().encodeToString(id), g.getGroupId());
    assertEquals(g.getGroupId(), Group.getGroupId(mk));
    // The legacy id is the fixed prefix followed by the identifier in condensed hex.
    assertEquals("__signal_group__v2__!" + Hex.toStringCondensed(id), Group.legacyGetGroupId(mk));
  }

  @Test
  @EnabledIfSystemProperty(named = "os.arch", matches = X86)
  void setMkbDerivesIdentifierAndRejectedBytesChangeNothing() throws Exception {
    Group g = new Group();
    g.setMkb(bytes(2));
    assertArrayEquals(Group.getIdentifier(key(2)).serialize(), g.getGib());
    assertEquals(Group.getGroupId(key(2)), g.getGroupId());
    assertArrayEquals(bytes(2), g.getMasterKey().serialize());

    // A 5-byte key must throw, and the earlier key must stay in place. A record for that key is
    // accepted right after.
    assertThrows(IllegalArgumentException.class, () -> g.setMkb(new byte[5]));
    assertArrayEquals(bytes(2), g.getMkb());
    g.updateStorageInfo(record(key(2), true));
    assertTrue(g.isBlocked());
  }

  @Test
  void groupKnownByIdentifierBytes() throws Exception {
    Group g = new Group();
    g.setGib(bytes(3));
    assertEquals(Base64.getEncoder().encodeToString(bytes(3)), g.getGroupId());
    assertArrayEquals(bytes(3), g.getGroupIdentifier().serialize());
    g.setIdentifier(new GroupIdentifier(bytes(4)));
    assertArrayEquals(bytes(4), g.getGib());
  }

  @Test
  @EnabledIfSystemProperty(named = "os.arch", matches = X86)
  void membersAndSoleAdminRule() throws Exception {
    String admin = UUID.randomUUID().toString();
    String member = UUID.randomUUID().toString();
    List<SignalServiceAddress> members = new ArrayList<>(List.of(
            new SignalServiceAddress(ServiceId.ACI.parseOrNull(admin)),
            new SignalServiceAddress(ServiceId.ACI.parseOrNull(member))));
    // With one admin and two members, the sole admin may not leave but the plain member may.
    Group g = new Group("g", key(5), Group.getIdentifier(key(5)), members,
            new ArrayList<>(List.of(admin)), 0);
    assertEquals(List.of(admin, member), g.getMemberUuids());
    assertFalse(g.canLeaveGroup(admin));
    assertTrue(g.canLeaveGroup(member));

    // Once the admin is the only member, leaving is allowed again.
    g.setMemberUuids(List.of(admin));
    assertEquals(admin, g.getMembers().get(0).getIdentifier());
    assertTrue(g.canLeaveGroup(admin));
    g.setMemberUuids(List.of(admin, member));
    // A second admin also lets the first one leave.
    g.setAdminUuids(List.of(admin, member));
    assertTrue(g.canLeaveGroup(admin));
  }

  @Test
  void storageRecordOfSameKeyOnly() throws Exception {
    // The identifier is built from raw bytes rather than derived, so this test runs on any
    // architecture.
    Group g = new Group("g", key(6), new GroupIdentifier(bytes(6)), List.of(), List.of(), 0);
    g.updateStorageInfo(record(key(6), true));
    assertTrue(g.isBlocked());
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
    Logger.getLogger(Group.class.getName()).addHandler(handler);
    // A record for a different key must throw and leave blocked as it was.
    assertThrows(IllegalArgumentException.class, () -> g.updateStorageInfo(record(key(7), false)));
    assertTrue(g.isBlocked());
    handler.flush();
    // The rejected key's bytes must not appear in anything logged through Group's logger.
    assertFalse(log.toString().contains(Arrays.toString(bytes(7))), "no key in the log");
  }

  @Test
  @EnabledIfSystemProperty(named = "os.arch", matches = X86)
  void updateTakesNewerStateAndKeepsDistributionName() throws Exception {
    Group g = new Group(key(8));
    g.setDistributionName("family");
    Group newer = new Group(key(9));
    String member = UUID.randomUUID().toString();
    newer.setName("n");
    newer.setDescription("d");
    newer.setMemberUuids(List.of(member));
    newer.setAdminUuids(List.of(member));
    newer.setRevision(3);
    newer.setDefaultExpiration(60);
    newer.setGroupLink("link");
    newer.setStorageId(new byte[] {1});
    // An empty distribution name in the newer group must not replace "family"; the later update
    // checks the same for null.
    newer.setDistributionName("");
    g.update(newer);
    assertEquals("family", g.getDistributionName());
    assertEquals("n", g.getName());
    assertEquals("d", g.getDescription());
    assertEquals(member, g.getMembers().get(0).getIdentifier());
    assertEquals(List.of(member), g.getAdminUuids());
    assertArrayEquals(newer.getGib(), g.getGib());
    assertEquals(newer.getGroupId(), g.getGroupId());
    assertEquals(3, g.getRevision());
    assertEquals(60, g.getDefaultExpiration());
    assertEquals("link", g.getGroupLink());
    // Storage id bytes {1} encode to "AQ==" in Base64.
    assertEquals("AQ==", g.getStorageIdString());
    newer.setDistributionName(null);
    g.update(newer);
    assertEquals("family", g.getDistributionName());
  }

  @Test
  void status() {
    Group g = new Group();
    // A new group has no name and no members, so it counts as both deleted and unknown, and its
    // storage id string is empty.
    assertTrue(g.isDeleted());
    assertTrue(g.isUnknown());
    assertEquals("", g.getStorageIdString());
    // The literal name "null" still counts as deleted.
    g.setName("null");
    assertTrue(g.isDeleted());
    g.setName("friends");
    assertFalse(g.isDeleted());
    assertFalse(g.isUnknown());
    g.setName("");
    // The test adds through the list that getMemberUuids returns and expects the group to see that
    // member, so the group is no longer unknown even with an empty name.
    g.getMemberUuids().add("someone");
    assertFalse(g.isUnknown());
  }
}
