/*
 * Subclasses FileProvider with no added members, only to get its own class name.
 */
package com.brirolor.fierygo.fiery;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
