package com.garvanix.easyservice.run.webstart.tests;

import com.garvanix.easyservice.run.webstart.UpdateSiteInfo;
import com.garvanix.easyservice.run.webstart.VersionFileDownloader;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class VersionFileDownloaderTest
{
    @Test
    public void testBackup()
    {
        VersionFileDownloader vfd = new VersionFileDownloader(new UpdateSiteInfo());
        try
        {
            vfd.backup(new File("F:/deptest/nanlib/uas_ums_client"),
                    new File("F:/deptest/nanlib/uas_ums_client/back"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
