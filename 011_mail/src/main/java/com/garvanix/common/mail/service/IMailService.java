package com.garvanix.common.mail.service;

/**
 * 发送邮件内容组装
 */
public interface IMailService {

    /**
     * 主题+附件名称+附件对象+收件人+抄送人+密送人+发件人+回复人+发件人名称+响应
     * 连1-个收件人
     *
     * @param nickid  发件人名称
     * @param file    附件名称
     * @param thefile 附件对象 可以为空
     * @param to      邮件接收者 多个接受者之间用逗号分割 email
     * @param cc      抄送人 可使用 null
     * @param bcc     密送人 可以为 null
     * @param theme   主题
     * @param client  内容
     * @param data    内容2
     * @return
     */
    boolean SendMail(String nickid, String file, String thefile, String to, String cc, String bcc, Object theme, String client, String data);

    /**
     * 主题+附件名称+附件对象+收件人+抄送人+密送人+发件人+回复人+发件人名称+响应
     * 连多个收件人
     *
     * @param nickid  发件人名称
     * @param file    附件名称
     * @param thefile 附件对象 可以为空
     * @param to      邮件接收者
     * @param cc      抄送人 可使用 null
     * @param bcc     密送人 可以为 null
     * @param theme   主题
     * @param client  内容
     * @param data    内容2
     * @return
     */
    boolean SendMail(String nickid, String file, String thefile, String[] to, String cc, String bcc, Object theme, String client, String data);

    /**
     * 主题+附件名称+附件对象+收件人+抄送人+密送人+发件人+回复人+发件人名称+响应
     * 连多个收件人
     *
     * @param nickid  发件人名称
     * @param file    附件名称
     * @param thefile 附件对象 可以为空
     * @param to      邮件接收者
     * @param cc      抄送人 可使用 null
     * @param bcc     密送人 可以为 null
     * @param theme   主题
     * @param client  内容
     * @param data    内容2
     * @return
     */
    boolean SendMail(String nickid, String file, String thefile, String[] to, String cc, String bcc, String theme, String client, String data);

    /**
     * 主题+附件名称+附件对象+收件人+抄送人+密送人+发件人+回复人+发件人名称+响应
     * 1-个收件人，纯文本
     *
     * @param nickid  发件人名称
     * @param file    附件名称
     * @param thefile 附件对象 可以为空
     * @param to      邮件接收者 多个接受者之间用逗号分割 email
     * @param cc      抄送人 可使用 null
     * @param bcc     密送人 可以为 null
     * @param theme   主题
     * @param client  内容
     * @param data    内容2
     * @return
     */
    boolean SendMail1(String nickid, String file, String thefile, String to, String cc, String bcc, String theme, String client, String data);

    /**
     * 主题+附件名称+附件对象+收件人+抄送人+密送人+发件人+回复人+发件人名称+响应
     * 连1-个收件人，纯文本
     *
     * @param nickid  发件人名称
     * @param file    附件名称
     * @param thefile 附件对象 可以为空
     * @param to      邮件接收者 多个接受者之间用逗号分割 email
     * @param cc      抄送人 可使用 null
     * @param bcc     密送人 可以为 null
     * @param theme   主题
     * @param client  内容
     * @param data    内容2
     * @return
     */
    boolean SendMail1(String nickid, String file, String thefile, String to, String cc, String bcc, Object theme, String client, String data);

    /**
     * 主题+附件名称+附件对象+收件人+抄送人+密送人+发件人+回复人+发件人名称+响应
     * 连多个收件人，纯文本
     *
     * @param nickid  发件人名称
     * @param file    附件名称
     * @param thefile 附件对象 可以为空
     * @param to      邮件接收者
     * @param cc      抄送人 可使用 null
     * @param bcc     密送人 可以为 null
     * @param theme   主题
     * @param client  内容
     * @param data    内容2
     * @return
     */
    boolean SendMail1(String nickid, String file, String thefile, String[] to, String cc, String bcc, String theme, String client, String data);

    /**
     * 主题+附件名称+附件对象+收件人+抄送人+密送人+发件人+回复人+发件人名称+响应
     * 连多个收件人，纯文本
     *
     * @param nickid  发件人名称
     * @param file    附件名称
     * @param thefile 附件对象 可以为空
     * @param to      邮件接收者
     * @param cc      抄送人 可使用 null
     * @param bcc     密送人 可以为 null
     * @param theme   主题
     * @param client  内容
     * @param data    内容2
     * @return
     */
    boolean SendMail1(String nickid, String file, String thefile, String[] to, String cc, String bcc, Object theme, String client, String data);


    /**
     * 主题+附件名称+附件对象+收件人+抄送人+密送人+发件人+回复人+发件人名称+响应
     * 连多个收件人，html
     *
     * @param nickid  发件人名称
     * @param file    附件名称
     * @param thefile 附件对象 可以为空
     * @param to      邮件接收者
     * @param cc      抄送人 可使用 null
     * @param bcc     密送人 可以为 null
     * @param theme   主题
     * @param client  内容
     * @param data    内容2
     * @return
     */
    boolean SendMail2(String nickid, String file, String thefile, String[] to, String cc, String bcc, String theme, String client, String data);

    /**
     * 连多个收件人，html
     *
     * @param nickid  发件人名称
     * @param file    附件名称
     * @param thefile 附件对象 可以为空
     * @param to      邮件接收者
     * @param cc      抄送人 可使用 null
     * @param bcc     密送人 可以为 null
     * @param theme   主题
     * @param client  内容
     * @return
     */
    boolean SendMail2(String nickid, String file, String thefile, String[] to, String cc, String bcc, String theme, String client);


    /**
     * Unlike the first SendMail, theme is declared String here. Java chooses among these overloads
     * by the compile-time types of the arguments, not their runtime values. A String subject held
     * in an Object variable therefore goes to the Object-theme version. A literal null for theme
     * picks this String version over the Object one. A literal null for to matches both the String
     * and String[] forms, so the call does not compile unless it is cast.
     */
    boolean SendMail(String nickid, String file, String thefile, String to, String cc, String bcc, String theme, String client, String data);

}
