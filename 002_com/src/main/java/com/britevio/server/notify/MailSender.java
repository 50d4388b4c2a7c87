/*
 * Delivers queued notifications as SMTP mail through Jakarta Mail. init builds one mail session
 * from the configuration and starts a MailWorker thread. The worker calls sendMessage for each
 * queued message, and the returned flag tells the queue whether the message failed. The three file
 * names handed to QueuedNotifier name the retry, new and failed message stores. init must run
 * before any message is sent, since the worker uses the session it builds.
 */
package com.britevio.server.notify;

import com.britevio.shared.Cryptor;
import com.britevio.shared.notify.NotificationMsg;
import com.britevio.shared.notify.Notifier;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.notify.Worker;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

/**
 * Sends notifications as mail over SMTP. The "mail.*" keys of the configuration (mail.smtp.host,
 * mail.smtp.port, mail.smtp.auth, mail.smtp.starttls.enable, ...) are the mail session settings;
 * with mail.smtp.auth the login is mail.smtp.user with the password of
 * mail.smtp.password.encrypted (or mail.smtp.password).
 */
public class MailSender extends QueuedNotifier {
    private final static String FILE_MAIL_FAILED = "mail.retry";
    private final static String FILE_MAIL_UNSENT = "mail.new";
    public final static String FILE_MAIL_EXPIRED = "mail.failed";

    private Session m_session = null;

    public MailSender(NovelConfig config, Path mainNotifiDirectory) {
        super(config, mainNotifiDirectory);
        failedFileName = FILE_MAIL_FAILED;
        unsentFileName = FILE_MAIL_UNSENT;
        expiredFileName = FILE_MAIL_EXPIRED;
    }

    @Override
    public synchronized void init() {
        super.init();
        Properties config = getConfig().getProperties();
        String host = config.getProperty(NovelConfig.MAIL_SMTP_HOST);
        // Fails init early when no SMTP host is set, before any worker thread is started.
        if (host == null || host.trim().isEmpty())
            throw new IllegalArgumentException(" Missing SMTP host!");
        Properties sessionProps = new Properties();
        // Only "mail." keys go into the session, with trimmed values; keys starting with the
        // password key name are left out, so the password reaches only Transport.send.
        for (String key : config.stringPropertyNames()) {
            // passwords are not session settings
            if (key.startsWith("mail.") && !key.startsWith(NovelConfig.MAIL_SMTP_PASSWORD))
                sessionProps.setProperty(key, config.getProperty(key).trim());
        }
        m_session = Session.getInstance(sessionProps);
        worker = new MailWorker(this);
        worker.start();
        isStarted = true;
    }

    private String getPassword() {
        Properties config = getConfig().getProperties();
        String enc = config.getProperty(NovelConfig.MAIL_SMTP_PASSWORD_ENCRYPTED);
        // An encrypted password takes precedence; without it the plain one is used, and an empty
        // string when neither is set.
        if (enc != null && !enc.isEmpty())
            return Cryptor.decrypt(enc);
        return config.getProperty(NovelConfig.MAIL_SMTP_PASSWORD, "");
    }

    class MailWorker extends Worker {

        protected MailWorker(Notifier notifi) {
            super(notifi);
            setName("NF_" + notifi.getConfig().getId());
        }

        @Override
        public void shutDownHook() {
            MailSender.this.log.closeAllStreams();
        }

        @Override
        public boolean sendMessage(NotificationMsg m, long t) throws InterruptedException {
            // True means the message was not sent; it is cleared only after Transport.send
            // returns.
            boolean gotProblem = true;
            try {
                MimeMessage mail = new MimeMessage(m_session);
                String from = m.getFrom();
                // The sender comes from the message, then from the configuration; when both are
                // blank, setFrom() falls back to the session default.
                if (from == null || from.trim().isEmpty())
                    from = getConfig().getFrom();
                if (from == null || from.trim().isEmpty())
                    mail.setFrom();
                else
                    mail.setFrom(new InternetAddress(from.trim()));
                // Semicolons are turned into commas so "a@x;b@y" parses as two recipients.
                mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(m.getTo().replace(';', ',')));
                mail.setSubject(m.getSubject(), "UTF-8");
                if (m.isHtml())
                    mail.setContent(m.getMsg(), "text/html; charset=UTF-8");
                else
                    mail.setText(m.getMsg(), "UTF-8");
                mail.setSentDate(new Date());

                Properties config = getConfig().getProperties();
                // With mail.smtp.auth true, the configured user and password log in; any other
                // value sends without login.
                if (Boolean.parseBoolean(config.getProperty(NovelConfig.MAIL_SMTP_AUTH, "false")))
                    Transport.send(mail, config.getProperty(NovelConfig.MAIL_SMTP_USER), getPassword());
                else
                    Transport.send(mail);

                MailSender.this.log.print(1, "OK - " + m.getTo() + " : " + m.getSubject());
                // A message that now went through is taken out of the failed set.
                MailSender.this.failed.remove(m);
                gotProblem = false;
            } catch (Throwable e) {
                MailSender.this.putErrorIntoMsg(m, e);
                MailSender.this.log.print(1, "Failed to send mail to " + m.getTo(), e);
            }
            return gotProblem;
        }
    }

}
