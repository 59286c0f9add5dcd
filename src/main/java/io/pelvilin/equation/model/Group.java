/*
 * Holds one group's key material, descriptive metadata, member and admin id lists, and
 * storage-record flags. The master key drives the rest: the key constructor and setMkb derive the
 * group identifier from it and keep both serialized byte forms beside the objects. When only bytes
 * are present, getMasterKey and getGroupIdentifier rebuild the objects from them. Members are kept
 * as id strings, and the address list is rebuilt from those strings on each read. update copies in
 * a newer state, while updateStorageInfo applies storage flags only from a record whose master key
 * bytes match.
 */
package io.pelvilin.equation.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.signal.libsignal.protocol.util.Hex;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.storage.SignalGroupV2Record;

public class Group {

  private static final Logger LOG = Logger.getLogger(Group.class.getName());
  /**
   * Text put in front of the hex identifier by legacyGetGroupId.
   */
  private static final String ENCODED_SIGNAL_GROUP_V2_PREFIX = "__signal_group__v2__!";

  private String name;
  private String description;
  private String avatarPath;
  /**
   * Serialized form of masterKey; gib below is the serialized form of groupIdentifier. The key
   * constructor, setMkb and setIdentifier set each pair together.
   */
  private byte[] mkb;
  private GroupMasterKey masterKey;
  private byte[] gib;
  private GroupIdentifier groupIdentifier;
  private String distributionName;
  private int defaultExpiration;
  private int revision;
  private String groupLink;
  private byte[] storageId;

  private List<SignalServiceAddress> members;
  /**
   * The string ids are what getMembers and setMemberUuids turn into the members address list.
   */
  private List<String> memberUuids;
  private List<String> adminUuids;
  // storage info
  private long muteUntil;
  private boolean blocked;
  private boolean archived;
  private boolean profileSharing;
  private boolean forceUnread;

  /**
   * The lists start empty, so canLeaveGroup, isUnknown and getMembers can read them before any
   * setter runs.
   */
  public Group() {
    this.muteUntil = 0L;
    this.blocked = false;
    this.archived = false;
    this.profileSharing = false;
    this.forceUnread = false;
    this.storageId = new byte[0];
    this.members = new LinkedList<>();
    this.memberUuids = new LinkedList<>();
    this.adminUuids = new LinkedList<>();
  }

  public Group(GroupMasterKey gmk) {
    this();
    this.masterKey = gmk;
    // The identifier is derived from the key, not passed in, so the two always belong together
    // here.
    this.groupIdentifier = getIdentifier(gmk);
    this.mkb = gmk.serialize();
    this.gib = groupIdentifier.serialize();
  }

  public Group(String name, GroupMasterKey masterKey, GroupIdentifier identifier,
          List<SignalServiceAddress> members, List<String> admins, int defaultExpiration) {
    this();
    this.name = name;
    this.masterKey = masterKey;
    this.groupIdentifier = identifier;
    this.mkb = masterKey.serialize();
    this.gib = identifier.serialize();
    // The given lists are stored by reference, and memberUuids is filled from each address's
    // identifier string.
    this.members = members;
    this.adminUuids = admins;
    this.defaultExpiration = defaultExpiration;
    this.memberUuids = members.stream().map(a -> a.getIdentifier()).collect(Collectors.toList());
  }

  public byte[] getStorageId() {
    return storageId;
  }

  public void setStorageId(byte[] storageId) {
    this.storageId = storageId;
  }
  
  public String getStorageIdString() {
    return Base64.getEncoder().encodeToString(storageId);
  }

  public GroupIdentifier getIdentifier() {
    return groupIdentifier;
  }

  public void setIdentifier(GroupIdentifier identifier) {
    this.groupIdentifier = identifier;
    this.gib = identifier.serialize();
  }

  public boolean isBlocked() {
    return blocked;
  }

  public void setBlocked(boolean newVal) {
    blocked = newVal;
  }

  public boolean isDeleted() {
    // A name that is null or the literal text "null" both count as deleted.
    return (name == null || name.equals("null"));
  }

  public String getDistributionName() {
    return distributionName;
  }

  public void setDistributionName(String distributionName) {
    this.distributionName = distributionName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getAvatarPath() {
    return avatarPath;
  }

  public void setAvatarPath(String avatarPath) {
    this.avatarPath = avatarPath;
  }

  public byte[] getMkb() {
    return mkb;
  }

  public void setMkb(byte[] mkb) {
    try {
      // mkb is assigned only once the bytes parse, so invalid bytes change nothing.
      this.masterKey = new GroupMasterKey(mkb);
      this.mkb = mkb;
      // The identifier and gib are recomputed from the new key so all four key fields agree.
      this.groupIdentifier = getIdentifier(masterKey);
      this.gib = groupIdentifier.serialize();
    } catch (InvalidInputException ex) {
      LOG.log(Level.SEVERE, null, ex);
      // Bad bytes are logged and then reported to the caller as an IllegalArgumentException.
      throw new IllegalArgumentException("Can't create GroupMasterKey from provided bytes");
    }
  }

  public byte[] getGib() {
    return gib;
  }

  public void setGib(byte[] gib) {
    this.gib = gib;
  }

  public int getRevision() {
    return this.revision;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }

  public List<String> getMemberUuids() {
    return memberUuids;
  }

  public List<String> getAdminUuids() {
    return adminUuids;
  }

  public void setMemberUuids(List<String> newMembers) {
    this.memberUuids = newMembers;
    members = this.memberUuids.stream().map(u -> new SignalServiceAddress(ServiceId.ACI.parseOrNull(u))).collect(Collectors.toList());
  }

  public void setAdminUuids(List<String> admins) {
    this.adminUuids = admins;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getDefaultExpiration() {
    return defaultExpiration;
  }

  public void setDefaultExpiration(int defaultExpiration) {
    this.defaultExpiration = defaultExpiration;
  }

  /**
   * @return the masterKey
   */
  public GroupMasterKey getMasterKey() {
    // Only mkb may be set, for example from storage, so the key is parsed on first use and cached.
    // If parsing fails, the stack trace is printed and null is returned.
    if (masterKey == null) {
      try {
        this.masterKey = new GroupMasterKey(mkb);
      } catch (InvalidInputException ex) {
        ex.printStackTrace();
      }
    }
    return masterKey;
  }

  /**
   * @return the group identifier
   */
  public GroupIdentifier getGroupIdentifier() {
    // Same lazy parse as getMasterKey, but from gib; a failed parse leaves the identifier null.
    if (groupIdentifier == null) {
      try {
        this.groupIdentifier = new GroupIdentifier(gib);
      } catch (InvalidInputException ex) {
        ex.printStackTrace();
      }
    }
    return groupIdentifier;
  }

  /**
   * @return the groupId
   */
  public String getGroupId() {
    // Standard Base64 of the identifier bytes; the static getGroupId gives the same text when
    // given the master key.
    return Base64.getEncoder().encodeToString(getGroupIdentifier().serialize());
  }

  /**
   * @return the members
   */
  public List<SignalServiceAddress> getMembers() {
    // Rebuilt on every call, so changes made to memberUuids show up, and the field is replaced
    // each time.
    members = memberUuids.stream().map(u -> new SignalServiceAddress(ServiceId.ACI.parseOrNull(u))).collect(Collectors.toList());
    return members;
  }

  public String getGroupLink() {
    return groupLink;
  }

  public void setGroupLink(String groupLink) {
    this.groupLink = groupLink;
  }

  public void updateStorageInfo(SignalGroupV2Record record) {
    // A record for a different master key is refused, and no field is changed before the throw.
    if (!Arrays.equals(mkb, record.getMasterKeyBytes())) {
      LOG.severe("Tried to update a group with existing mkb to a different mkb!");
      Thread.dumpStack();
      throw new IllegalArgumentException("Can't update a Group with a different MKB!");
    }
    this.muteUntil = record.getMuteUntil();
    this.blocked = record.isBlocked();
    this.archived = record.isArchived();
    this.profileSharing = record.isProfileSharingEnabled();
    this.forceUnread = record.isForcedUnread();
  }

  /**
   * Copies name, description, membership, identifier, revision, expiration, link and storageId. It
   * leaves mkb, masterKey, avatarPath and the storage flags as they are. The distribution name is
   * replaced only by a non-empty one, and the lists are shared with newState, not copied.
   */
  public void update(Group newState) {
    this.name = newState.getName();
    this.description = newState.getDescription();
    if (newState.getDistributionName() != null && !newState.getDistributionName().isEmpty()) {
      this.distributionName = newState.getDistributionName();
    }
    this.memberUuids = newState.getMemberUuids();
    this.gib = newState.getGib();
    this.revision = newState.getRevision();
    this.groupIdentifier = newState.getGroupIdentifier();
    this.members = newState.getMembers();
    this.adminUuids = newState.getAdminUuids();
    this.defaultExpiration = newState.getDefaultExpiration();
    this.groupLink = newState.getGroupLink();
    this.storageId = newState.getStorageId();
  }

  /* Utilities */
  public static GroupIdentifier getIdentifier(GroupMasterKey masterKey) {
    // The identifier comes from the group's public params, which are derived from the secret
    // params of the master key.
    return GroupSecretParams.deriveFromMasterKey(masterKey).getPublicParams().getGroupIdentifier();
  }

  public static String getGroupId(GroupMasterKey mk) {
    return Base64.getEncoder().encodeToString(getIdentifier(mk).serialize());
  }

  @Deprecated
  public static String legacyGetGroupId(GroupMasterKey masterKey) {
    return ENCODED_SIGNAL_GROUP_V2_PREFIX + Hex.toStringCondensed(getIdentifier(masterKey).serialize());
  }

  /**
   * Blocks leaving only when the caller is the single admin and other non-admin members remain.
   * With admins [A] and members [A, B], others is [B], so the result is false. With members [A],
   * the result is true. With two admins, the check is skipped and the result is true. A null or
   * empty id always returns true.
   */
  public boolean canLeaveGroup(String myUuid) {
    if (myUuid == null || myUuid.isEmpty()) {
      return true;
    }
    if (adminUuids.size() == 1 && myUuid.equals(adminUuids.get(0))) {
      // i'm the only admin, check if there's others
      List<String> others = new ArrayList<>(memberUuids);
      others.removeAll(adminUuids);
      // remaining non-admin members would be left without an admin
      return others.isEmpty();
    }
    // in most cases I can leave the group
    return true;
  }

  /**
   * A group with a name or an avatar path is never unknown.
   */
  public boolean isUnknown() {
    if (avatarPath == null && (name == null || name.isEmpty())) {
      // no name and no avatar: unknown unless members are known
      return memberUuids.isEmpty();
    }
    return false;
  }
}
