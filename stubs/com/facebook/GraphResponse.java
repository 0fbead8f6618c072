// Stand-in for the Facebook SDK's com.facebook.GraphResponse: the reply of a stand-in GraphRequest,
// which sends nothing.
package com.facebook;

public class GraphResponse {
}
