/*
 * Declares an empty package-private class with no members.
 */
package com.jalvelin.ebeam.pen.sdk;

class Placeholder
{ 
}
