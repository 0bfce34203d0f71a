// Plain stand-in for the commercial renderer's PDFVPage that lets the reader run here: the
// reader only names it in a listener signature, so it carries nothing.
package com.radaee.view;

public class PDFVPage {
}
