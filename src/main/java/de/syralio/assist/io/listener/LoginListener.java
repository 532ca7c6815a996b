package de.syralio.assist.io.listener;

import de.syralio.assist.data.Login;

/**
 * Told a successful login.
 */
public interface LoginListener {
    void onLogin(Login login);
}
