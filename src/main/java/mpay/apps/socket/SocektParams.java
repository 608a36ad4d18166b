/*
 * Declares an empty class with no fields or methods.
 */
package mpay.apps.socket;

public class SocektParams {

}
