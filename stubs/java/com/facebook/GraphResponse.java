// Stand-in for the Facebook SDK's GraphResponse: empty, it only fills the callback's signature.
package com.facebook;

public class GraphResponse {
}
