// Stand-in for the OneDrive saver SDK (not served by any registry): why a save failed.
package com.microsoft.onedrivesdk.saver;

public enum SaverError {
    Unknown, Cancelled
}
