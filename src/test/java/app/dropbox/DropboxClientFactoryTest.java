package app.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.dropbox.DropboxReplacementServer;

public class DropboxClientFactoryTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DropboxReplacementServer server;

    @Before public void start() throws Exception {
        server = new DropboxReplacementServer(folder.getRoot(), 0);
        System.setProperty("dropbox.host", "127.0.0.1:" + server.getPort());
    }

    @After public void stop() {
        System.clearProperty("dropbox.host");
        server.stop();
    }

    @Test public void uploadsListsDownloadsThroughTheSetting() throws Exception {
        DropboxClientFactory.init("token");
        DbxClientV2 client = DropboxClientFactory.getClient();
        byte[] data = "database bytes".getBytes(StandardCharsets.UTF_8);
        client.files().uploadBuilder("/ExpenseManagerPro/Database/personal_finance.db")
                .withMode(WriteMode.OVERWRITE).uploadAndFinish(new ByteArrayInputStream(data));

        ListFolderResult list = client.files().listFolder("/ExpenseManagerPro/Database");
        assertEquals(1, list.getEntries().size());
        FileMetadata meta = (FileMetadata) client.files().getMetadata("/expensemanagerpro/database/PERSONAL_FINANCE.db");
        assertEquals("personal_finance.db", meta.getName());
        assertEquals(data.length, meta.getSize());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.files().download(meta.getPathLower(), meta.getRev()).download(out);
        assertArrayEquals(data, out.toByteArray());
    }
}
