/**
 * One entry of Game.session.profiles; Menu shows one button per profile, labelled country.
 */
final class PhoneProfile {
  /**
   * Shown as the label of this profile's button.
   */
  String country;
}
