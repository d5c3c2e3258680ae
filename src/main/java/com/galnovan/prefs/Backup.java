/*
 * Holds one backup list entry: the zip file name, a display line that BackupList fills with the
 * formatted date and size, the file's absolute path, and a checked flag that starts false.
 */
package com.galnovan.prefs;

public class Backup {
    private String backup_name;
    private String backup_account;
    private String backup_path;
    private boolean checked = false;

    public Backup() {}

    public Backup(String backup_name, String backup_account, String backup_path, boolean checked) {
        this.backup_name = backup_name;
        this.backup_account = backup_account;
        this.backup_path = backup_path;
        this.checked = checked;
    }

    public String getBackupName() {
        return backup_name;
    }

    public void setBackupName(String backup_name) {
        this.backup_name = backup_name;
    }

    public String getBackupAccount() {
        return backup_account;
    }

    public void setBackupAccount(String backup_account) {
        this.backup_account = backup_account;
    }

    public String getBackupPath() {
        return backup_path;
    }

    public void setBackupPath(String backup_path) {
        this.backup_path = backup_path;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }

    @Override
    public String toString() {
        return backup_name;
    }
}
