/*
 * Declares a package-private contract for objects that yield one integer result.
 */
package com.meltatia.apidemo.action;

interface DataAction {
    int getResult();
}
