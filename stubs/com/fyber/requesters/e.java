/*
 * Stand-in for the Fyber SDK's virtual currency callback (an ad service, not rebuilt here): the
 * server's answer, its error response, or a request that could not be made.
 */
package com.fyber.requesters;

public interface e {

  void a(com.fyber.d.b currency);

  void a(com.fyber.d.a_2 response);

  void onRequestError(RequestError error);

}
