package com.norvazo.app.pdemo;

/**
 * Empty companion class, referenced only from the static initializer.
 */
class SelectBookmarkActivity$1 
{

}
