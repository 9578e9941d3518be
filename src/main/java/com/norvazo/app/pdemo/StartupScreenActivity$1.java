package com.norvazo.app.pdemo;

/**
 * Empty holder class; it exists so that TAG can be read from its enclosing class name.
 */
class StartupScreenActivity$1 {
}
