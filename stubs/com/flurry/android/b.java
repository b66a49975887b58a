// Stand-in for the Flurry analytics agent's session listener (an outside analytics service):
// a() is called once a session has started.
package com.flurry.android;

public interface b
{
	void a();
}
