/*
 * Stand-in for the payment service behind the money top-up (an operator service that no registry
 * serves and that is not rebuilt here): it offers one profile and answers every request unpaid.
 */
final class PaymentService {
  /** Money the next request credits; 0 answers unpaid. Only a test sets it. */
  static int answer;

  private PaymentService() {
  }

  /** The profiles the service offers, one button each in Menu. */
  static PhoneProfile[] profiles() {
    PhoneProfile profile = new PhoneProfile();
    profile.country = "-";
    return new PhoneProfile[] {profile};
  }

  /** Requests a payment through profile; returns the money credited, 0 when unpaid. */
  static int request(PhoneProfile profile) {
    return answer;
  }
}
