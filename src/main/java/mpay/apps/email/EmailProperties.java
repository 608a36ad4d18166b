package mpay.apps.email;

/**
 * The SMTP account that sends the e-receipts. The host name is pointed at a mail server by the
 * machine's hosts setting.
 */
public class EmailProperties {

    private String host = "smtp.payvendor.example";
    private String port = "587";
    private String username = "receipts@payvendor.example";
    private String password = "YOUR_SMTP_PASSWORD";
    private String sender = "receipts@payvendor.example";
    private String subject = "MPay Pro e-Receipt";

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }
}
