/*
 * Supplies a command's input by gunzipping the given files, in order, into the inherited _os
 * stream, optionally deleting each file once it is fully read.
 */
package com.garnorio.installation;

import java.io.File;
import java.io.IOException;

public class GZIPInputProvider extends CommandExecutorInputProvider {
    boolean _deleteFilesAfterProcessing = false;
    File[] _zipFiles = null;

    public GZIPInputProvider(File[] zipFiles, boolean deleteFilesAfterProcessing) {
        _zipFiles = zipFiles;
        _deleteFilesAfterProcessing = deleteFilesAfterProcessing;
    }

    @Override
    public void provideInput() throws IOException {
        new GUnZip(_zipFiles, _os, _deleteFilesAfterProcessing);
    }
}
