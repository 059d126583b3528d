package com.galvedor.server;

import java.util.Objects;

/**
 * A redirection server definition. Immutable.
 *
 * HTTP compatible.
 * 
 */
public class RedirectionServer
{
   private final String hostName;
   private final int port;
   private final boolean secure;

   /**
    * Constructs a server definition.
    * @param hostName e.g. name1.domain1.example.
    * @param port the port number, or -1 for default depending on the protocol.
    * @param secure true if HTTPS is used, false for HTTP. Other protocols are not supported.
    */
   public RedirectionServer(String hostName, int port, boolean secure)
   {
      this.hostName = Objects.requireNonNull(hostName);
      // 0, 65536 and negative values other than -1 are rejected.
      if (port != -1  &&  (port <= 0  ||  port > 65535))
         throw new IllegalArgumentException("Port range is 1-65535, or -1 for default");
      this.port = port;
      this.secure = secure;
   }

   /**
    * Gets the host name.
    * @return e.g. name1.domain1.example.
    */
   public String getHostName()
   { 
      return hostName;
   }

   /**
    * Gets the port number, or -1 for default depending on the protocol.
    * @return optional
    */
   public int getPort()
   { 
      return port;
   }

   /**
    * Gets the port number, substituting -1 with its default value.
    * @return the port number
    */
   public int getRealPort()
   { 
      // -1 resolves to 443 for HTTPS and to 80 for HTTP.
      return (port != -1) ? port : secure ? 443 : 80;
   }

   /**
    * Tells if the protocol is secure (HTTPS) or not (HTTP).
    * @return secure (HTTPS) or not (HTTP).
    */
   public boolean isSecure()
   { 
      return secure;
   }

   /**
    * Converts to external text e.g. {@code "name1.domain1.example:8080,secure"}.
    */
   @Override
   public String toString()
   {
      // For host "h" with port -1 on HTTPS, the text is "h,secure".
      StringBuilder sb = new StringBuilder(hostName);
      if (port != -1)
         sb.append(':').append(port);
      if (secure)
         sb.append(",secure");
      return sb.toString();
   }  

   @Override
   public int hashCode()
   {
      return Objects.hash(hostName, secure, getRealPort());
   }

   @Override
   public boolean equals(final Object obj)
   {
      if (this == obj)
         return true;
      if (!(obj instanceof RedirectionServer other))
         return false;
      // Host names are compared case-sensitively.
      return Objects.equals(hostName, other.hostName) && secure == other.secure  &&  getPort() == other.getPort();
   }
}
