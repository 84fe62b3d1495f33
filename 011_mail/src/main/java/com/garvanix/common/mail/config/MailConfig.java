package com.garvanix.common.mail.config;

/**
 * The mail settings handed out by {@link IMailConfigService}.
 */
public class MailConfig {
}
