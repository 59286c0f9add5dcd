package io.pelvilin.equation.model;

/**
 * A user, known by its uuid string.
 */
public class User {

  private final String uuid;

  /**
   * The uuid string is stored as given, with no parsing or checking.
   */
  public User(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }
}
