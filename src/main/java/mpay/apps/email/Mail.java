package mpay.apps.email;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.SaleTranItems;

/**
 * An e-mail sent over SMTP with login (JavaMail), and the HTML body of an e-receipt.
 */
public class Mail extends Authenticator {

    private final String user;
    private final String password;
    private final EmailProperties properties = new EmailProperties();
    private String[] to = new String[0];
    private String from;
    private String subject;
    private String body;

    public Mail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * Sends the message. False when there is no recipient, sender or body; a refused login throws
     * AuthenticationFailedException and other SMTP failures MessagingException.
     */
    public boolean send() throws Exception {
        if (to == null || to.length == 0 || body == null || from == null) {
            return false;
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", properties.getHost());
        props.put("mail.smtp.port", properties.getPort());
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        Session session = Session.getInstance(props, this);

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        InternetAddress[] addresses = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            addresses[i] = new InternetAddress(to[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, addresses);
        msg.setSubject(subject);
        msg.setSentDate(new Date());
        msg.setContent(body, "text/html; charset=utf-8");
        Transport.send(msg);
        return true;
    }

    /**
     * The receipt as HTML: the copy's title, the items bought and the transaction's fields.
     */
    public String getEmailReceiptBody(Context context, boolean isMerchant, ArrayList<SaleTranItems> items, MasterTrans tran) {
        StringBuilder html = new StringBuilder();
        html.append("<html><body><h3>").append(isMerchant ? "MERCHANT COPY" : "CUSTOMER COPY").append("</h3>");
        if (items != null && !items.isEmpty()) {
            html.append("<table><tr><th>Item</th><th>Qty</th><th>Unit price</th><th>Amount</th></tr>");
            for (SaleTranItems item : items) {
                html.append(String.format(Locale.US, "<tr><td>%s</td><td>%d</td><td>%.2f</td><td>%.2f</td></tr>",
                        escape(item.getProdName()), item.getQty(), item.getUPrice(), item.getTotalAmount()));
            }
            html.append("</table>");
        }
        html.append("<table>");
        row(html, "Ref No", tran.getmTrxId());
        if (tran.getSaleDateTime() != null) {
            row(html, "Date", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(tran.getSaleDateTime()));
        }
        row(html, "Card", tran.getMaskedCardNo());
        row(html, "Card type", tran.getCardType());
        row(html, "Trace No", tran.getTraceNo());
        row(html, "Approval Code", tran.getAuthCode());
        row(html, "Amount", String.format(Locale.US, "%.2f", tran.getAmount() + tran.getAmountOther() + tran.getCashBack()));
        html.append("</table></body></html>");
        return html.toString();
    }

    private static void row(StringBuilder html, String label, String value) {
        if (value != null && !value.isEmpty()) {
            html.append("<tr><td>").append(label).append("</td><td>").append(escape(value)).append("</td></tr>");
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
