/*
 * Declares an empty public class with no fields or methods.
 */
package mpay.apps.webservices;

public class WebServiceParams {

}
