/*
 * Caches the saved signature image files, newest first, for the signature screens.
 * updateAllDataList rebuilds the list from the signature folder. addSignature and deleteSignature
 * change it directly, and a flag tells other screens that a new signature was saved.
 */
package com.melmeno.scannerpro.util;

import com.scanlibrary.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 保存的签名图片 (FileUtils.getSignatureDirPath() 目录), 最新的在前
 */
public class MySignatureManager {

    private static MySignatureManager instance;

    private final List<File> signatureFiles = new ArrayList<>();
    private boolean hasNewSignature = false;

    public static synchronized MySignatureManager getInstance() {
        if (instance == null) {
            instance = new MySignatureManager();
        }
        return instance;
    }

    public synchronized void updateAllDataList() {
        // Cleared before listing, so a missing or unreadable folder leaves the list empty.
        signatureFiles.clear();
        File[] files = new File(FileUtils.getSignatureDirPath()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                signatureFiles.add(file);
            }
        }
        Collections.sort(signatureFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
    }

    public synchronized List<File> getSignatureFiles() {
        // Returns the live list, not a copy: later adds and deletes show through it, and positions
        // passed to deleteSignature refer to its current order.
        return signatureFiles;
    }

    public synchronized void addSignature(File file) {
        signatureFiles.add(0, file);
    }

    public synchronized void deleteSignature(int position) {
        // Removes the entry by index and then deletes its file; an index out of range throws
        // IndexOutOfBoundsException.
        FileUtils.deleteFile(signatureFiles.remove(position));
    }

    public synchronized void setHasNewSignature(boolean hasNewSignature) {
        this.hasNewSignature = hasNewSignature;
    }

    public synchronized boolean isHasNewSignature() {
        return hasNewSignature;
    }
}
