// Stand-in for the OneDrive picker SDK (not served by any registry): the kinds of link a pick returns.
package com.microsoft.onedrivesdk.picker;

public enum LinkType {
    DownloadLink
}
