-- The passkey tables of the server database, schema IZS, created by PasskeyStore.createTables
-- on first use. Written for Derby like createBaseTables.sql. IZS.USER_CREDENTIALS shows that the
-- tables exist, so it is created last.

-- The WebAuthn user handle of each user: 64 random bytes as 86 base64url characters.
CREATE TABLE IZS.USER_HANDLES (
  uid BIGINT NOT NULL,
  handle VARCHAR(86) NOT NULL,
  PRIMARY KEY (uid),
  CONSTRAINT user_handles_handle UNIQUE (handle),
  FOREIGN KEY (uid) REFERENCES IZS.USERS(uid) ON DELETE CASCADE
);

-- The passkeys; cred_key is the base64url SHA-256 of the credential ID, cred_id and public_key
-- (the COSE key) are base64url.
CREATE TABLE IZS.USER_CREDENTIALS (
  cred_key VARCHAR(43) NOT NULL,
  cred_id VARCHAR(1364) NOT NULL,
  uid BIGINT NOT NULL,
  rp_id VARCHAR(253) NOT NULL,
  alg INT NOT NULL,
  public_key VARCHAR(2048) NOT NULL,
  sign_count BIGINT DEFAULT 0 NOT NULL,
  aaguid VARCHAR(36),
  transports VARCHAR(160),
  backup_eligible BOOLEAN DEFAULT FALSE NOT NULL,
  backup_state BOOLEAN DEFAULT FALSE NOT NULL,
  att_fmt VARCHAR(32),
  created BIGINT NOT NULL,
  last_used BIGINT DEFAULT 0 NOT NULL,
  nickname VARCHAR(253),
  recovery BOOLEAN,
  PRIMARY KEY (cred_key),
  FOREIGN KEY (uid) REFERENCES IZS.USERS(uid) ON DELETE CASCADE
);
