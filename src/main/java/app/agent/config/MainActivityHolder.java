package app.agent.config;

/**
 * The host activity of the screens (MainActivity): the engine actions the login, account and
 * server screens ask it for.
 */
public interface MainActivityHolder {
    void login(String login);

    void logout();

    String getServer();

    boolean isCustomServer();

    void changeServer(String server);
}
