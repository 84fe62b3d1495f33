/*
 * Launches a desktop application from a remote update site. It reads a local install record,
 * downloads the site's file list and files into an install directory, saves the updated records,
 * then starts the app as a separate JVM described by boot.xml. The constructor shows a UIFrame and
 * starts a background thread that waits up to one second and then runs doBackJob; progress and
 * errors go to the frame and the log. The install record lives at user.home/calis/<app>.xml and
 * points to the install directory holding updateSite.xml and boot.xml. Every failure after the
 * local check shows a dialog and ends the process with System.exit(0), and success also exits once
 * the child process is started.
 */
package com.garvanix.easyservice.run.webstart;

import com.garvanix.common.log.MLog;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.easyservice.run.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class WebStartMain
{
    UIFrame uiFrame;
    /**
     * Path of the install record XML, built in the constructor as user.home/calis/<app>.xml.
     */
    String localPath;
    String appName;
    /**
     * Update-site address from the command line; host and port are also passed to the launched app
     * as system properties.
     */
    String host, port, root;


    /**
     * Logs the message and shows it in a modal error dialog owned by the frame; callers that must
     * stop call System.exit afterwards.
     */
    public void showError(String error)
    {
        MLog.getLog().error(error);
        JOptionPane.showMessageDialog(uiFrame, error, "错误", JOptionPane.ERROR_MESSAGE);
    }

    public void doBackJob()
    {
        File localPathFile = new File(localPath);
        uiFrame.notifyMessage(-1, "<html><body>正在检查本地文件<p>" + localPath + "</body></html>");
        UpdateSiteInfo localSite = null;
        InstallInfo installInfo = null;
        IEasyObjectXMLTransformer xtf = XMLUtil.getEasyObjectXMLTransformer();


        // An existing record means an update, so both the record and the updateSite.xml it points
        // to are parsed. Any failure leaves localSite null and the run falls back to a fresh
        // install, though installInfo may already be set if only the second parse failed.
        if (localPathFile.exists())
        {
            uiFrame.notifyMessage(-1, "发现本地已经安装程序，准备进行更新检测......");
            try
            {
                installInfo = xtf.parse(new FileInputStream(localPathFile), InstallInfo.class);
                localSite = xtf.parse(new FileInputStream(installInfo.path + "/" + "updateSite.xml"), UpdateSiteInfo.class);
            }
            catch (Throwable e)
            {
                showError("文件损坏，无法解析，将重新在线安装");
            }
        }
        else
        {
            // Creates the calis directory so the install record can be written at the end.
            localPathFile.getParentFile().mkdirs();
            uiFrame.notifyMessage(-1, "本地没有安装程序，准备全新在线安装.....");
        }

        if (localSite == null)
            localSite = new UpdateSiteInfo();
        // Host, port and root always come from the command line, overriding the saved site file,
        // so a changed server address takes effect on every run.
        localSite.host = host;
        localSite.port = port;
        localSite.root = root;
        localSite.fileListXml = "updateSite.xml";

        VersionFileDownloader vf = new VersionFileDownloader(localSite);
        vf.setUiSynListener(uiFrame);


        try
        {
            vf.fetchUpdateSiteInfo();
        }
        catch (Exception e)
        {
            showError("下载更新列表文件失败，请稍后重试, " + e.getMessage());
            System.exit(0);
        }
        if (installInfo == null)
            installInfo = new InstallInfo();
        // Name and version come from the downloaded site info, and the install directory is
        // derived from the remote app name: a record at /home/u/calis/demo.xml with remote appName
        // "demo" gives path /home/u/calis/demo.
        installInfo.appName = vf.getSite().appName;
        installInfo.appVersion = vf.getSite().appVersion;
        installInfo.path = localPathFile.getParentFile().getAbsolutePath() + "/" + installInfo.appName;

        try
        {
            vf.upateWhole(new File(installInfo.path));
        }
        catch (Exception e)
        {
            showError("下载更新文件失败，请稍后重试, " + e.getMessage());
            System.exit(0);
        }

        try
        {
            // Writes the downloaded site info into the install directory so the next run parses it
            // as localSite.
            FileOutputStream out = new FileOutputStream(installInfo.path + "/updateSite.xml");
            xtf.export(vf.site, UpdateSiteInfo.class.getSimpleName(), out, "UTF-8", true);
            out.close();
        }
        catch (Throwable e)
        {
            showError("保存updateSite.xml失败, " + e.getMessage());
            System.exit(0);
        }

        try
        {
            // The install record is saved last, pointing at the install path computed above.
            FileOutputStream out = new FileOutputStream(localPathFile);
            xtf.export(installInfo, InstallInfo.class.getSimpleName(), out, "UTF-8", true);
            out.close();
        }
        catch (Throwable e)
        {
            showError("保存" + installInfo.appName + ".xml失败, " + e.getMessage());
            System.exit(0);
        }

        uiFrame.notifyMessage(1000, "更新完毕，开始启动程序");
        ProcessBuilder processBuilder = new ProcessBuilder();
        String bootXmlPath = installInfo.path + "/boot.xml";
        AppBootDescription appBootDescription = null;
        try
        {
            appBootDescription = xtf.parse(new FileInputStream(bootXmlPath), AppBootDescription.class);
        }
        catch (Throwable e)
        {
            showError("解析启动文件boot.xml失败, " + e.getMessage());
            System.exit(0);
        }
        // workingDir from boot.xml is resolved relative to the install directory.
        File workDir = new File(installInfo.path, appBootDescription.workingDir);
        MLog.getLog().info("设置工作目录为:" + workDir.getAbsolutePath());

        processBuilder.directory(workDir);
        // An empty or missing jvm in boot.xml falls back to the launcher's own java.home.
        if (appBootDescription.getJvm() == null || appBootDescription.getJvm().length() == 0)
            appBootDescription.setJvm(System.getProperty("java.home"));

        List<String> command = new ArrayList<String>();

        String os = System.getProperty("os.name").toLowerCase();
        String jexe = "/bin/java";
        // On Windows javaw is used so the child opens no console window.
        if (os.indexOf("win") >= 0)
            jexe = "/bin/javaw";

        command.add(appBootDescription.getJvm() + jexe);
        // cmdsb mirrors the command only for the log line; the list is what runs, so arguments
        // containing spaces are not split.
        StringBuilder cmdsb = new StringBuilder(appBootDescription.getJvm() + jexe);

        // UAS_ARTIFACT is forwarded only when it is set on the launcher itself.
        String artifact = System.getProperty("UAS_ARTIFACT");
        if (artifact != null && artifact.length() > 0)
        {
            command.add("-DUAS_ARTIFACT=" + artifact);
            cmdsb.append(" -DUAS_ARTIFACT=" + artifact);
        }
        command.add("-DADMIN_HOST=" + host);
        cmdsb.append(" -DADMIN_HOST=" + host);

        command.add("-DADMIN_PORT=" + port);
        cmdsb.append(" -DADMIN_PORT=" + port);

        // JVM args go before program args; the command names no main class itself, so boot.xml's
        // arguments have to supply it.
        for (Argument vma : appBootDescription.getJvmArgs())
        {
            command.add(vma.value);
            cmdsb.append(" " + vma.value);
        }
        for (Argument pma : appBootDescription.getProgramArgs())
        {
            command.add(pma.value);
            cmdsb.append(" " + pma.value);
        }
        processBuilder.command(command);

        MLog.getLog().info("运行命令为：\n" + cmdsb.toString());

        try
        {
            // The child is not waited on; the launcher exits right after starting it.
            processBuilder.start();
        }
        catch (Throwable e)
        {
            showError("启动" + installInfo.appName + "失败" + e.getMessage());
            System.exit(0);
        }

        uiFrame.notifyMessage(1000, "");
        System.exit(0);
    }


    /**
     * The background thread waits on itself for up to one second. The notifyAll after setVisible
     * can wake it early once the frame is shown. If notifyAll runs before the thread starts
     * waiting, the timeout still lets the job start.
     */
    public WebStartMain(String app, String host, String port, String root)
    {

        this.host = host;
        this.port = port;
        this.root = root;

        this.appName = app;
        localPath = System.getProperty("user.home") + "/calis/" + app + ".xml";

        uiFrame = new UIFrame();
        final Thread backJob = new Thread()
        {
            public void run()
            {
                synchronized (this)
                {
                    try
                    {
                        this.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                doBackJob();
            }
        };

        backJob.start();
        uiFrame.setVisible(true);
        synchronized (backJob)
        {
            try
            {
                backJob.notifyAll();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects app, host, port and root in that order; with fewer than four arguments it logs an
     * error and returns without opening any window.
     */
    public static void main(String[] args)
    {

        MLog log = MLog.getLog();
        log.info("webstart starting with params : " + new ArrayList(Arrays.asList(args)));
        // Selects any installed look and feel whose class name contains WindowsLookAndFeel after
        // its first character; on failure the stack trace is printed and the default stays.
        for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels())
        {
            if (laf.getClassName().indexOf("WindowsLookAndFeel") > 0)
            {

                try
                {
                    UIManager.setLookAndFeel(laf.getClassName());

                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (InstantiationException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (UnsupportedLookAndFeelException e)
                {
                    e.printStackTrace();
                }
            }
        }


        int arglen = 4;
        String argNames = "app, host, port, root";
        if (args.length < arglen)
        {
            log.error("缺少参数，需要" + arglen + "个参数: " + argNames);
            return;
        }

        String app = args[0];
        String host = args[1];
        String port = args[2];
        String root = args[3];

        new WebStartMain(app, host, port, root);
    }
}
