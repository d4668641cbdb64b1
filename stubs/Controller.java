// Stand-in for the EasyDMX controller, a 36 channel DMX device that is not here.
// Run from its source: java stubs/Controller.java (stubs/controller.sh gives it an address of its own).
// It listens on UDP port 6454, answers each datagram with its first four bytes, keeps the
// controller's state from what the app sends and prints one line per command.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Controller {

	private final int[] live = new int[36];
	private final Map<Integer, int[]> scenes = new TreeMap<>();
	private final Map<Integer, List<int[]>> chases = new TreeMap<>();
	private int time;
	private byte[] pending; // first datagram of a long chase frame

	public static void main(String[] args) throws Exception {
		new Controller().run();
	}

	private void run() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(6454)) {
			System.out.println("controller listening on UDP port 6454");
			byte[] buf = new byte[4096];
			while (true) {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				socket.receive(in);
				byte[] data = Arrays.copyOf(in.getData(), in.getLength());
				SocketAddress from = in.getSocketAddress();
				socket.send(new DatagramPacket(data, Math.min(4, data.length), from));
				String line = command(data);
				if (line != null)
					System.out.println(line);
			}
		}
	}

	/** Applies one datagram; returns the line to print, or null while a frame is incomplete. */
	String command(byte[] data) {
		int datagrams = 1;
		if (pending != null) {
			datagrams = 2;
			byte[] joined = Arrays.copyOf(pending, pending.length + data.length);
			System.arraycopy(data, 0, joined, pending.length, data.length);
			pending = null;
			data = joined;
		}
		String text = new String(data, StandardCharsets.ISO_8859_1);
		String head = text.length() < 4 ? text : text.substring(0, 4);
		String[] words = text.trim().split(" ");
		switch (head) {
		case "4spp":
			for (int i = 0; i < 36; i++)
				live[i] = data[4 + i] & 0xff;
			return "4spp live " + levels(live);
		case "6esc": {
			int[] levels = new int[36];
			for (int i = 0; i < 36; i++)
				levels[i] = Integer.parseInt(words[2 + i]);
			scenes.put(Integer.parseInt(words[1]), levels);
			return "6esc scene " + words[1] + " stored " + levels(levels);
		}
		case "5sse": {
			int[] levels = scenes.get(Integer.parseInt(words[1]));
			return "5sse scene " + words[1] + " plays " + (levels == null ? "(not stored)" : levels(levels));
		}
		case "8edt":
			if (!text.endsWith("\r\n")) {
				pending = data;
				return null;
			}
			return "8edt chase " + words[1] + " from " + datagrams + " datagram(s) stored "
					+ steps(store(data, words));
		case "7sae": {
			List<int[]> steps = chases.get(Integer.parseInt(words[1]));
			return "7sae chase " + words[1] + " plays " + (steps == null ? "(not stored)" : steps(steps));
		}
		case "9sff":
			time = Integer.parseInt(words[1]);
			return "9sff scene time " + time;
		case "1sch":
			return "1sch answered";
		default:
			return "unknown " + head;
		}
	}

	// "8edt c k", then k steps of a space and 38 bytes: hold + 1, fade + 1, 36 levels in percent + 1,
	// where 10, 13 and 32 went out as 123, 125 and 124.
	private List<int[]> store(byte[] data, String[] words) {
		int count = Integer.parseInt(words[2]);
		int start = words[0].length() + words[1].length() + words[2].length() + 2;
		List<int[]> steps = new ArrayList<>();
		for (int s = 0; s < count; s++) {
			int[] step = new int[38];
			for (int j = 0; j < 38; j++) {
				int b = data[start + 1 + s * 39 + j] & 0xff;
				if (b == 123)
					b = 10;
				else if (b == 125)
					b = 13;
				else if (b == 124)
					b = 32;
				step[j] = b - 1;
			}
			steps.add(step);
		}
		chases.put(Integer.parseInt(words[1]), steps);
		return steps;
	}

	private static String steps(List<int[]> steps) {
		StringBuilder s = new StringBuilder(steps.size() + " steps:");
		for (int i = 0; i < steps.size(); i++) {
			int[] step = steps.get(i);
			s.append(" [").append(i + 1).append(": hold ").append(step[0]).append(" fade ").append(step[1])
					.append(" levels% ").append(levels(Arrays.copyOfRange(step, 2, 38))).append(']');
		}
		return s.toString();
	}

	private static String levels(int[] levels) {
		StringBuilder s = new StringBuilder();
		for (int level : levels)
			s.append(s.length() == 0 ? "" : " ").append(level);
		return s.toString();
	}
}
