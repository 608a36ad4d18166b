/*
 * Declares a public class in the product package with no fields or methods.
 */
package mpay.apps.product;

public class ProductManager {

}
