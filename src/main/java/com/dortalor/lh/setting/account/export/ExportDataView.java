/*
 * Contract for the export screen: start a password check and show hints.
 */
package com.dortalor.lh.setting.account.export;

/**
 * Export User Data Interface
 */
public interface ExportDataView {

    void verifyPassword(final String email, final String password);

    void showHint(boolean error, String hint);
}
