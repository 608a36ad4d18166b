/*
 * Declares an empty public class in the email package, with no members.
 */
package mpay.apps.email;

public class EmailParams {
}
