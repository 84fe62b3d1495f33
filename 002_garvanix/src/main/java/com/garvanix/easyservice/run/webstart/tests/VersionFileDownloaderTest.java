/*
 * Checks that VersionFileDownloader.backup copies a client directory into exactly one new
 * subfolder of its back directory, keeping lib/a.jar and leaving the back folder itself out of the
 * copy.
 */
package com.garvanix.easyservice.run.webstart.tests;

import com.garvanix.easyservice.run.webstart.UpdateSiteInfo;
import com.garvanix.easyservice.run.webstart.VersionFileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class VersionFileDownloaderTest
{
    @Test
    public void testBackup()
    {
        VersionFileDownloader vfd = new VersionFileDownloader(new UpdateSiteInfo());
        // nanoTime gives each run its own directory under target/deptest, so earlier runs cannot
        // affect the count of backups.
        File client = new File("target/deptest/" + System.nanoTime() + "/uas_ums_client");
        new File(client, "lib").mkdirs();
        try
        {
            new FileOutputStream(new File(client, "lib/a.jar")).close();
            vfd.backup(client,
                    new File(client, "back"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        String[] backups = new File(client, "back").list();
        Assert.assertEquals(1, backups.length);
        Assert.assertTrue(new File(client, "back/" + backups[0] + "/lib/a.jar").isFile());
        // The back directory sits inside the tree being copied, so the backup must skip it rather
        // than nest it inside itself.
        Assert.assertFalse(new File(client, "back/" + backups[0] + "/back").exists());
    }
}
