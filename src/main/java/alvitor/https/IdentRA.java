package alvitor.https;

/**
 * The interface providing the RA identity data that
 * <I>Https.RARequest</I> appends to the RA order.
 *
 * @see     Https
 * @see     IdentContainer
 */
public interface IdentRA {
  /**
   * Get the RA identity data.
   *
   * @return the URL-encoded form parameters appended to the request body.
   */
  String getRAIdentParameters();
}
