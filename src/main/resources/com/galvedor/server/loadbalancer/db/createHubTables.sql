-- The hub tables of the server database, schema HUB, created by DBLoadBalancer.createTables
-- on first use. Written for Derby like createBaseTables.sql. HUB.MEMBERS shows that the tables
-- exist, so it is created last.

FLAVOR_MYSQL:CREATE SCHEMA IF NOT EXISTS HUB;
FLAVOR_POSTGRE:CREATE SCHEMA IF NOT EXISTS HUB;

-- The shared-DB identity of each hub (HubClusterId).
CREATE TABLE HUB.CLUSTER (
  hub_name VARCHAR(253) NOT NULL,
  cluster_uuid VARCHAR(36) NOT NULL,
  created BIGINT NOT NULL,
  PRIMARY KEY (hub_name)
);

-- The members admitted by the principal, with their last report.
CREATE TABLE HUB.MEMBERS (
  hub_name VARCHAR(253) NOT NULL,
  member_id VARCHAR(253) NOT NULL,
  run_id VARCHAR(64) NOT NULL,
  url VARCHAR(2048) NOT NULL,
  build VARCHAR(253) NOT NULL,
  apps VARCHAR(4096) NOT NULL,
  rtt BIGINT NOT NULL,
  connected BOOLEAN NOT NULL,
  registered BIGINT NOT NULL,
  last_seen BIGINT NOT NULL,
  PRIMARY KEY (hub_name, member_id)
);
