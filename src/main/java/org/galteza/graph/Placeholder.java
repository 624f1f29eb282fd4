/*
 * Declares an empty package-private class with no fields or methods.
 */
package org.galteza.graph;

class Placeholder {}
