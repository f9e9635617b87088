import com.melnerio.offcard.gp.tasks.JavaTaskCodeGenerationContext;
import com.melnerio.offcard.gp.tasks.TaskFile;

/**
 * README example: turns the macro of a RunMacro task file into a Java program through
 * JavaTaskCodeGenerationContext (init, each task's toSourceCode, finish) and prints its source.
 * Arguments: task file, class name, key file the program loads (optional).
 */
public class GenerateProgram
{
	public static void main(String[] args) throws Exception
	{
		TaskFile taskFile = new TaskFile(args[0]);
		taskFile.load();
		JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
		context.init(new String[] {"", args[1], null, null, args.length > 2 ? args[2] : null});
		taskFile.getMacro().toSourceCode(context);
		System.out.print(context.finish());
		System.err.println(context.getNumberOfErrors() + " errors, " + context.getNumberOfWarnings() + " warnings");
	}
}
