package com.galvedor.user;

/**
 * The names of the details the server keeps with a user account.
 */
public interface IBasicUserInfoDetailNames {
}
