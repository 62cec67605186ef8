package me.getscreen.agent;

/**
 * A remote session: the peer's address, browser, city, account or link, and its start and stop
 * times (milliseconds since the epoch; stop is 0 while it runs).
 */
public final class GetscreenSession {
    public final String ip;
    public final String browser;
    public final String city;
    public final String login;
    public final String link;
    public long start;
    public long stop;

    public GetscreenSession(String ip, String browser, String city, String login, String link) {
        this.ip = ip != null ? ip : "";
        this.browser = browser != null ? browser : "";
        this.city = city != null ? city : "";
        this.login = login != null ? login : "";
        this.link = link != null ? link : "";
    }
}
