/*
 * Declares a single lookup that returns the mail settings as a MailConfig.
 */
package com.garvanix.common.mail.config;

/**
 * 获取邮件配置文件信息接口
 */
public interface IMailConfigService {

    MailConfig getMailConfig();

}
