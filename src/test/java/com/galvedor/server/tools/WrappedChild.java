package com.galvedor.server.tools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * The application that ServiceWrapperTest supervises. Each launch appends its arguments to the
 * file {@code launches} of its working directory, takes the first line of the file {@code codes}
 * and exits with it; the line {@code stop} plays the service stop: it creates service.stop and
 * exits 0 once the wrapper wrote server.stop.
 */
public class WrappedChild
{
	public static void main(String[] args) throws Exception
	{
		Path codes = Path.of("codes");
		List<String> lines = Files.readAllLines(codes);
		Files.write(codes, lines.subList(1, lines.size()));
		Files.writeString(Path.of("launches"), String.join(" ", args) + "\n", StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		if (lines.get(0).equals("stop"))
		{
			Files.writeString(Path.of(ServiceWrapper.SERVICE_STOP), "stop");
			while (!Files.exists(Path.of(ServiceWrapper.SERVER_STOP))) Thread.sleep(50);
			System.exit(0);
		}
		System.exit(Integer.parseInt(lines.get(0)));
	}
}
