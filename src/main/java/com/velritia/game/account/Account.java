/*
 * Immutable login result holding user id, name and token. The two-argument constructor sets an
 * empty token, which marks a local account with no server session.
 */
package com.velritia.game.account;

/**
 * 登录结果账号。token 为空字符串表示本地账号（无服务端会话）。
 */
public class Account {
    public final String userId;
    public final String userName;
    public final String token;

    public Account(String userId, String userName) {
        this(userId, userName, "");
    }

    public Account(String userId, String userName, String token) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
    }
}
