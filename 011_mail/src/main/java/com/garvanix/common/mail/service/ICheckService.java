package com.garvanix.common.mail.service;

/**
 *邮件编码检查
 */
public interface ICheckService {

}
