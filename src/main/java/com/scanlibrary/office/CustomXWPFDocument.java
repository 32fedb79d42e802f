/*
 * An XWPFDocument subclass whose three constructors only pass through to the superclass: from a
 * stream, empty, or from an OPC package.
 */
package com.scanlibrary.office;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import java.io.IOException;
import java.io.InputStream;

public class CustomXWPFDocument extends XWPFDocument {
    public CustomXWPFDocument(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    public CustomXWPFDocument() {
    }

    public CustomXWPFDocument(OPCPackage pkg) throws IOException {
        super(pkg);
    }
}
