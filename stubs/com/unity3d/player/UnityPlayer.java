// Stand-in for Unity's own UnityPlayer, which the game brings and no registry serves: it stands in
// for the engine's side of UnitySendMessage and prints what the game would receive, one line a
// message, as "GameObject.Method(message)".
package com.unity3d.player;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		// This prints at once on the calling thread, while Unity queues the message for its main
		// thread.
		System.out.println(gameObject + "." + methodName + "(" + message + ")");
	}
}
