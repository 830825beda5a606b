/*
 * Callback reporting job import progress as an integer value.
 */
package com.brirolor.fierygo.fiery;

public interface FieryJobImportServiceInterface {
    public boolean jobImportProgress(int progress);
}
