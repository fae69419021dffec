/*
 * Acts as a Java agent that rewrites class bytecode with Javassist as classes load, to shorten and
 * reshape JUnit Platform console output and test failures. premain records the classes already
 * loaded for each class loader and then registers one transformer instance. Both transform
 * overloads first apply targeted rewrites to a few JUnit launcher and console classes by exact
 * name. For classes whose names match none of the listed prefixes, they then wrap test methods in
 * a catch that rethrows failures as check.CheckThat types. Settings come from the checks and
 * summary system properties. The static list of functional test classes without sources is filled
 * when a *FunctionalTests suite is rewritten and read when the summary printer is rewritten, so
 * that order decides whether the warning appears.
 */
package check;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.MemberValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.platform.suite.api.SelectClasses;

public class TestInstrumenter implements ClassFileTransformer {


    /**
     * Set by instrumentSwapPrintouts before it rewrites a class, so later calls return without
     * rewriting again.
     */
    private static boolean isJUnitSummaryModified = false;


    /**
     * The single transformer registered by premain; it stays null when errors=verbose disables the
     * agent.
     */
    private static TestInstrumenter AGENT = null;


    /**
     * Module-name prefixes of platform modules. In the module-aware transform, a class in a named
     * module matching none of these is routed like an ordinary class.
     */
    private static Set<String> modulePrefixes = Set.of(
        "java.",
        "jdk.");


    /**
     * Internal class-name prefixes whose classes never get the test-method catch; "[" covers array
     * class names. Matching uses startsWith, so "java" also covers names beginning with javax/ and
     * javassist/.
     */
    private static Set<String> packagePrefixes = Set.of(
        "[",
        "com/sun",
        "java",
        "jdk",
        "Ljdk.internal",
        "junit/framework",
        "junit/runner",
        "org/hamcrest",
        "org/junit",
        "org/opentest4j",
        "org/apiguardian",
        "org/eclipse",
        "sun.",
        "sun/",
    "check/");


    /**
     * Parsed once at class initialisation from the checks property, e.g.
     * -Dchecks=hide-success_and_errors-verbose gives {hide=success, errors=verbose}, while a bare
     * key such as foo maps to "on".
     */
    private static Map<String, String> opts = initOpts();


    /**
     * Canonical names of selected functional test classes that have no source file.
     * instrumentSkippingUnavailableFunctionalTests writes it, and instrumentJUnitSummary bakes it
     * into the summary printTo source.
     */
    private static List<String> missingTestCaseClassnames = new ArrayList<>();


    /**
     * Names of the classes seen for each class loader; weak keys let unloaded loaders be
     * collected, and a null key stands for the bootstrap loader. Access is guarded by
     * synchronizing on the map itself.
     */
    private final Map<ClassLoader, Set<String>> classMap = new WeakHashMap<>();


    /**
     * Agent entry point. Classes loaded before registration are recorded by hand, since the
     * transformer only sees classes loaded or redefined afterwards. With errors=verbose in checks
     * nothing is registered, so every class loads unmodified.
     */
    public static void premain (String args, Instrumentation instrumentation) {
        if (("verbose").equals(opts.get("errors")))          return;
        AGENT = new TestInstrumenter();
        for (Class<?> c: instrumentation.getAllLoadedClasses())
            AGENT.add(c);
        instrumentation.addTransformer(AGENT);
    }


    /**
     * Splits checks on "_and_" into items and splits each item on "-" into key and value. Empty
     * items are dropped, parts after the second are ignored, and a repeated key makes toMap throw
     * IllegalStateException during class initialisation.
     */
    private static Map<String, String> initOpts () {
        final String OPT_PAIRS_SEP = "_and_", OPT_KV_SEP = "-";
        return Arrays.stream(Optional.ofNullable(System.getProperty("checks")).orElse("").split(OPT_PAIRS_SEP))
            .filter(o -> ! o.isEmpty())
            .map(o -> o.split(OPT_KV_SEP))
            .collect(Collectors.toMap(pair -> pair[0], pair -> pair.length == 1 ? "on" : pair[1]));
    }


    private void add (Class<?> c) {
        add(c.getClassLoader(), c.getName());
    }


    private void add (ClassLoader classloader, String name) {
        synchronized (classMap) {
            Set<String> classes = this.classMap.get(classloader);
            if (classes == null) {
                classes = new HashSet<>();
                this.classMap.put(classloader, classes);
            }
            classes.add(name);
        }
    }


    /**
     * Applies the launcher and console rewrites chosen by exact slash-form name, and returns other
     * bytes unchanged. Each rewrite looks the class up by name in the default ClassPool, so the
     * passed bytes serve only as the result when rewriting fails. ConsoleLauncher is matched
     * explicitly but returned as is.
     */
    private byte[] doCommonModifications(final String className, final byte[] classBytes) {
        if (className.equals("org/junit/platform/launcher/core/EngineDiscoveryOrchestrator")) // hide no tests found sometimes, handle UnsupportedClassVersionError
            return modifyClassBy(className, classBytes, TestInstrumenter::instrumentNoTestsFound, TestInstrumenter::instrumentUnsupportedClassVersion);
        if (className.equals("org/junit/platform/console/ConsoleLauncher"))
            return classBytes;
        if (className.equals("org/junit/platform/launcher/listeners/MutableTestExecutionSummary"))
            return modifyClassBy(className, classBytes, TestInstrumenter::instrumentJUnitSummary);
        if (className.equals("org/junit/platform/console/tasks/TreePrinter"))
            return modifyClassBy(className, classBytes, TestInstrumenter::instrumentCollapseTestResultStructure);
        if (className.equals("org/junit/platform/launcher/TestIdentifier"))
            return modifyClassBy(className, classBytes, TestInstrumenter::instrumentTestDisplayName);
        return classBytes;
    }


    /**
     * Module-less callback: records the class, applies the common rewrites, and adds the
     * test-method catch only when the name matches no listed prefix.
     */
    @Override
    public byte[] transform (
        final ClassLoader loader,
        final String className,
        final Class<?> classBeingRedefined,
        final ProtectionDomain protectionDomain,
        final byte[] classfileBuffer
    ) throws IllegalClassFormatException {
        add(loader, className);
        byte[] modBytes = doCommonModifications(className, classfileBuffer);
        if (packagePrefixes.stream().anyMatch(className::startsWith))
            return modBytes;
        return modifyClass(className, modBytes);
    }


    /**
     * Module-aware callback. Classes in non-platform named modules, unnamed-module classes outside
     * the listed prefixes and all listed-prefix classes go through the other overload, which also
     * records them. Only platform-module classes outside the prefixes are sent straight to
     * modifyClass.
     */
    @Override
    public byte[] transform (
        final Module module,
        final ClassLoader classLoader,
        final String className,
        final Class<?> classRedefined,
        final ProtectionDomain protectionDomain,
        final byte[] classfileBuffer
    ) throws IllegalClassFormatException {
        // Module.getName returns null for an unnamed module, which is how classpath classes reach
        // the second condition below.
        String moduleName = module == null ? null : module.getName();
        byte[] modBytes = doCommonModifications(className, classfileBuffer);

        // Any class whose name ends in FunctionalTests gets its suite annotation pruned before the
        // routing below, whatever its module.
        if (className.endsWith("FunctionalTests"))
            modBytes = modifyClassBy(className, modBytes, TestInstrumenter::instrumentSkippingUnavailableFunctionalTests);

        if (
          (moduleName != null && modulePrefixes.stream().noneMatch(moduleName::startsWith)) // not a java module class
          || (moduleName == null && packagePrefixes.stream().noneMatch(className::startsWith)) // not a java package class
        )    return transform(classLoader, className, classRedefined, protectionDomain, modBytes);

        if (packagePrefixes.stream().anyMatch(className::startsWith)) // listed package class
            return transform(classLoader, className, classRedefined, protectionDomain, modBytes);
        return modifyClass(className, modBytes);
    }


    /**
     * Opens a package of the given module to this class's module by calling the private
     * Module.implAddOpens reflectively. It does nothing when the package is already open, and it
     * resets the accessible flag afterwards.
     */
    public static void openPackageToUnnamed (final Module module, final String packageName) throws Exception {
        final Module unnamed = TestInstrumenter.class.getModule();
        if (! module.isOpen(packageName, unnamed)) {
            Method _implAddOpens = Module.class.getDeclaredMethod("implAddOpens", String.class, Module.class);
            _implAddOpens.setAccessible(true);
            _implAddOpens.invoke(module, packageName, unnamed);
            _implAddOpens.setAccessible(false);
        }
    }


    /**
     * Runs body on the CtClass found by name in the default ClassPool, paired with CtClass::detach
     * as its cleanup. Any Exception from the lookup or the body is reported and onError is
     * returned. Errors pass the inner catch and are rethrown unchecked through sneakyThrow.
     */
    private static <T> T withCtClass(
        final String className, // /-delimited fully qualified class name
        final T onError,
        final ExcFunction<CtClass, T> body
    ) {
        try {
            final ClassPool classPool = ClassPool.getDefault();
            final String fqnClassName = className.replace("/", ".");
            try (final Resource<CtClass> ctClass = Resource.of(classPool.get(fqnClassName), CtClass::detach)) {
                return body.apply(ctClass.get());
            } catch (Exception e) {
                System.out.printf("CheckThat could not simplify error messages in %s%n", className);
                return onError;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * Adds the test-method catch; on failure the given bytecode is returned unchanged.
     */
    private byte[] modifyClass (final String className, final byte[] bytecode) {
        return withCtClass(className, bytecode, cc -> instrumentCatch(bytecode, cc));
    }


    /**
     * Applies each instrument in order. A failing one is printed and skipped so the rest still
     * apply, and then the class is serialised.
     */
    @SafeVarargs
    private static byte[] modifyClassBy (final String className, final byte[] bytecode, final ExcConsumer<CtClass>... instruments) {
        return withCtClass(className, bytecode, cc -> {
            for (ExcConsumer<CtClass> i: instruments)
                try {
                    i.consume(cc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
    
            // toBytecode freezes the class and detach removes it from the pool, so a later lookup
            // of this name reads the class file afresh.
            final byte[] instrumentedBytes = cc.toBytecode();
            cc.detach();
            return instrumentedBytes;
        });
    }


    /**
     * Replaces printSource(PrintWriter, TestIdentifier) with an empty body, so that method prints
     * nothing.
     */
    private static void instrumentSkipSourceDisplayLine (final CtClass cc) throws Exception {
        transformClass(
            """
                {
                }
            """,
            CtBehavior::setBody, cc,
            "printSource",
            "java.io.PrintWriter",
            "org.junit.platform.launcher.TestIdentifier"
        );
    }


    /* applies the given change with the given source to the first declared method
     * that has the given name and parameter type names */

    private static void transformClass (
        final String bodySrc,
        final ExcBiConsumer<CtMethod, String> how,
        final CtClass ctClass,
        final String methodName,
        final String... methodParamNames
    ) {
        // findFirst().get() throws NoSuchElementException when no method matches. That case, like
        // a compile error in bodySrc, is only logged, so instrumentation goes on without this
        // step.
        try {
            how.consume(getMethodsByParamTypes(ctClass, methodName, methodParamNames).findFirst().get(), bodySrc);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("CheckThat agent didn't succeed, moving on");
        }
    }


    /**
     * Makes discover(LauncherDiscoveryRequest, Phase, Function) turn one failure into a printed
     * message. A JUnitException whose cause's cause is exactly a PreconditionViolationException
     * starting with "Could not load class with name:" prints that message and yields an empty,
     * ordered result map. Every other JUnitException is rethrown.
     */
    private static void instrumentNoTestsFound (final CtClass cc) throws Exception {
        final CtMethod discoverMethod = getMethodsByParamTypes(cc, "discover",
                "org.junit.platform.launcher.LauncherDiscoveryRequest",
                "org.junit.platform.launcher.core.EngineDiscoveryOrchestrator$Phase",
                "java.util.function.Function"
                )
                .findFirst().get();

        // withCtClass is used here only to get the JUnitException CtClass as the catch type; both
        // its result and its error value are null.
        withCtClass("org.junit.platform.commons.JUnitException", null, exceptionCtClass -> {
            discoverMethod.addCatch(
                """
                {
                    java.util.Map emptyResult = new java.util.LinkedHashMap();

                    Exception cause1 = $e.getCause();
                    if (cause1 == null)    throw $e;
                    Exception cause2 = cause1.getCause();
                    if (cause2 == null)    throw $e;

                    if (cause2.getClass() != org.junit.platform.commons.PreconditionViolationException.class)    throw $e;

                    String msg = cause2.getMessage();
                    if (!msg.startsWith("Could not load class with name:"))    throw $e;

                    System.out.println();
                    System.out.println("Error: " + msg);
                    System.out.println();
                    return emptyResult;
                }
            """
                , exceptionCtClass
            );
            return null;
        });
    }


    /**
     * Rewrites discoverSafely so that any Throwable whose cause chain holds an
     * UnsupportedClassVersionError surfaces as a WrongJavaVersionError with a plain Java-version
     * message; anything else is rethrown as is.
     */
    private static void instrumentUnsupportedClassVersion (final CtClass cc) throws Exception {
        final String discoverSafelyCatchSrc =
        """
            {
                String unsupportedMsg = findUnsupportedClassVersionMessage($e);
                if (unsupportedMsg != null) {
                    throw new check.WrongJavaVersionError(unsupportedMsg);
                } else {
                    throw $e;
                }
            }
        """ ;

        // Walks the cause chain recursively, and an existing WrongJavaVersionError is rethrown
        // with the same message. For "Foo has been compiled by a more recent version of the Java
        // Runtime (class file version 65.0), this version of the Java Runtime only recognizes
        // class file versions up to 61.0", three steps leave "65 61": drop ".0", keep only digits
        // and ')', then turn ')' into a space. Subtracting 44 gives Java 21 compiled, Java 17
        // running.
        final CtMethod findUnsupportedClassVersionMessage = CtNewMethod.make(
            """
            private static String findUnsupportedClassVersionMessage(java.lang.Throwable t) {
                if (t instanceof check.WrongJavaVersionError) {
                    String msg = t.getMessage();
                    throw new check.WrongJavaVersionError(msg);
                }

                if (t instanceof java.lang.UnsupportedClassVersionError) {
                    String msg = t.getMessage();
                    String className = msg.split(" ")[0].replaceAll("/", ".");

                    String[] parts = msg.replaceAll("[.]0", "").replaceAll("[^0-9)]+", "").replaceAll("[)]", " ").split(" ");
                    int classFileVersionOffset = 44;
                    int compiledVersion = Integer.parseInt(parts[0]) - classFileVersionOffset;
                    int runtimeVersion = Integer.parseInt(parts[1]) - classFileVersionOffset;

                    Object[] varargs = { className, Integer.valueOf(compiledVersion), Integer.valueOf(runtimeVersion) };
                    return "Cannot use %s: it was compiled (javac) with Java %d but the current runtime (java) is Java %d".formatted(varargs);
                }

                if (t.getCause() == null)    return null;
                return findUnsupportedClassVersionMessage(t.getCause());
            }
        """, cc);
        // The helper must be added before the catch is compiled, since the catch source calls it
        // by name.
        cc.addMethod(findUnsupportedClassVersionMessage);

        // The catch type is Throwable, so Errors such as UnsupportedClassVersionError are covered
        // as well as exceptions.
        transformClass(
            discoverSafelyCatchSrc,
            (m, ex) -> m.addCatch(ex, ClassPool.getDefault().get("java.lang.Throwable")),
            cc,
            "discoverSafely",
            "org.junit.platform.launcher.LauncherDiscoveryRequest",
            "org.junit.platform.launcher.core.EngineDiscoveryOrchestrator$Phase",
            "org.junit.platform.launcher.LauncherDiscoveryListener",
            "java.util.function.Function"
        );
    }


    /**
     * The flag is set before modifyPrintouts runs, so a failed attempt is not retried either.
     */
    private static void instrumentSwapPrintouts (final CtClass cc) throws Exception {
        if (isJUnitSummaryModified)
            return;
        
        isJUnitSummaryModified = true;
        modifyPrintouts(cc);
    }


    /**
     * The injected source names TreePrintingListener for the static fields added here to cc, so it
     * is written for cc being that class. It also applies the summary rewrite to cc, adding
     * myField and replacing printTo(PrintWriter) if cc declares it.
     */
    private static void modifyPrintouts (final CtClass cc) throws Exception {
        instrumentJUnitSummary(cc);
        final CtField staticPrintListenerField = CtField.make("org.junit.platform.console.tasks.TreePrintingListener staticPrintListener = null;", cc);
        staticPrintListenerField.setModifiers(Modifier.PUBLIC  | Modifier.STATIC);
        cc.addField(staticPrintListenerField);

        final CtField printRootField = CtField.make("org.junit.platform.console.tasks.TreeNode printRoot = null;", cc);
        printRootField.setModifiers(Modifier.PUBLIC  | Modifier.STATIC);
        cc.addField(printRootField);

        // Replaces the whole testPlanExecutionFinished body, so the listener's end-of-plan work is
        // dropped; it prints a note only once a listener instance has been stored.
        transformClass(
            """
                {
                    if (org.junit.platform.console.tasks.TreePrintingListener.staticPrintListener != null) {
                        java.lang.System.out.println("execution finished, doing nothing, but got the static field");
                    }
                }
            """
            ,
            CtBehavior::setBody,
            cc,
            "testPlanExecutionFinished",
            "org.junit.platform.launcher.TestPlan"
        );

        // Once the plan starts, the listener's root node is published statically so it can be
        // reached without the instance.
        transformClass(
            """
                org.junit.platform.console.tasks.TreePrintingListener.printRoot = $0.root;
            """,
            (m, c) -> m.insertAfter(c),
            cc,
            "testPlanExecutionStarted",
            "org.junit.platform.launcher.TestPlan"
        );

        // keep the listener instance reachable through a static field
        cc.getDeclaredConstructors()[0].insertAfter(
            """
                org.junit.platform.console.tasks.TreePrintingListener.staticPrintListener = $0;
            """
        );

        // The getter also sets MutableTestExecutionSummary.myField to 2, the static field that
        // instrumentJUnitSummary adds.
        final CtMethod getTreePrinterMethod = CtMethod.make(
        """
            public org.junit.platform.console.tasks.TreePrinter getTreePrinter() {
                org.junit.platform.launcher.listeners.MutableTestExecutionSummary.myField = 2;
                return treePrinter;
            }
        """, cc);
        cc.addMethod(getTreePrinterMethod);

        final CtMethod getRootMethod = CtMethod.make("""
            public org.junit.platform.console.tasks.TreeNode getRoot() {
                return root;
            }
        """, cc);

        cc.addMethod(getRootMethod);

        final CtMethod getStaticPrintListenerMethod = CtMethod.make("""
            public static org.junit.platform.console.tasks.TreePrintingListener getStaticPrintListener() {
                return staticPrintListener;
            }
        """, cc);

        cc.addMethod(getStaticPrintListenerMethod);
    }


    private static void instrumentSkippingUnavailableFunctionalTests (final CtClass cc) throws Exception {
        final ConstPool cp = cc.getClassFile().getConstPool();

        // value() yields loaded Class objects, so every selected class is loaded here.
        final Class<?>[] allSelectedClasses = ((SelectClasses)cc.getAnnotation(SelectClasses.class)).value();
        final MemberValue[] existingFunctionalTests = Arrays.stream(allSelectedClasses)
            .filter(TestInstrumenter::testCaseFileExists)
            .map(c -> new ClassMemberValue(c.getCanonicalName(), cp))
            .toArray(size -> new MemberValue[size]);

        // The list is reassigned, not appended, so only the latest suite's names are kept.
        missingTestCaseClassnames = Arrays.stream(allSelectedClasses)
            .filter(c -> ! testCaseFileExists(c))
            .map(Class::getCanonicalName)
            .toList();

        // Javassist's addAttribute replaces an attribute of the same name, so this attribute
        // stands in for all of the class's existing visible class annotations.
        final AnnotationsAttribute selectClassesAttr = new AnnotationsAttribute(cp, AnnotationsAttribute.visibleTag);

        if (existingFunctionalTests.length > 0) {
            final ArrayMemberValue mergedTestSuite = new ArrayMemberValue(cp);
            mergedTestSuite.setValue(existingFunctionalTests);
            final Annotation selectClassesAnnotation = new Annotation("org.junit.platform.suite.api.SelectClasses", cp);
            selectClassesAnnotation.addMemberValue("value", mergedTestSuite);
            final Annotation suiteAnnotation = new Annotation("org.junit.platform.suite.api.Suite", cp);
            selectClassesAttr.setAnnotations(new Annotation[] { selectClassesAnnotation, suiteAnnotation });
        } else {
            // With nothing left to run, the class keeps no visible annotations, @Suite included.
            selectClassesAttr.setAnnotations(new Annotation[0]);
        }

        cc.getClassFile().addAttribute(selectClassesAttr);
    }


    /**
     * Builds and loads a new class named className plus "1", e.g. a.B becomes a.B1. It carries one
     * visible annotation of the named type with an int member called frequency.
     */
    private static Class<?> addAnnotationOrig(final String className, final String annotationClassName, final int frequency) throws Exception {
        final CtClass cc = ClassPool.getDefault().makeClass(className + "1");
        final ClassFile cf = cc.getClassFile();
        final ConstPool cp = cf.getConstPool();

        final AnnotationsAttribute selectClassesAttr = new AnnotationsAttribute(cp, AnnotationsAttribute.visibleTag);
        final Annotation selectClassesAnnotation = new Annotation(annotationClassName, cp);

        final IntegerMemberValue frequencyValueCm = new IntegerMemberValue(cf.getConstPool(), frequency);
        selectClassesAnnotation.addMemberValue("frequency", frequencyValueCm);
        selectClassesAttr.setAnnotation(selectClassesAnnotation);

        cc.getClassFile().addAttribute(selectClassesAttr);
        return cc.toClass();
    }


    /**
     * Maps a class to a source path relative to the working directory, e.g. pkg.Outer.Inner
     * becomes ./pkg/Outer/Inner.java, so a nested class is looked up as its own file.
     */
    private static boolean testCaseFileExists (final Class<?> testCaseClass) {
        final String componentsSource =
            testCaseClass
                .getCanonicalName()
                .replaceAll("[.]", "/");
        final String testCaseFilePath = "./%s.java".formatted(componentsSource);
        final File testCaseFile = new File(testCaseFilePath);
        return testCaseFile.isFile();
    }


    /**
     * Adds public static int myField = 1 to cc and, unless summary=full, replaces
     * printTo(PrintWriter) with a compact report. With 3 found, 2 succeeded and 0 skipped it
     * prints "[2/3 tests successful] [1/3 test failed]". With all 3 succeeding it prints "[All 3/3
     * tests successful]" and no failure part. The list of classes without sources is read now, so
     * names recorded after this rewrite never appear.
     */
    private static void instrumentJUnitSummary (final CtClass cc) throws Exception {
        final CtField myField = CtField.make("int myField = 1;", cc);
        myField.setModifiers(Modifier.PUBLIC  | Modifier.STATIC);
        cc.addField(myField);

        // summary defaults to off; any value other than full or time gets the compact report
        // without timing.
        final String summaryLevel = System.getProperty("summary", "off");
        if (("full").equals(summaryLevel))
            return; // leave it as is

        final boolean isTimeShown = ("time").equals(summaryLevel);

        // formatted turns %% into % for the printf calls. Its two %s slots take the timing format
        // (or an empty printf) and the warning statement, and substituted arguments are not
        // formatted again, so their single % signs reach printf intact. Javassist's compiler takes
        // no varargs, hence the explicit Object[] arrays and boxed longs. With pkg.B and pkg.C
        // recorded, the warning reads "[Warning: 2 functional tests skipped: pkg.B, pkg.C]".
        transformClass(
"""
	{
       	$1.printf(%s,
			new Object[]{
				Long.valueOf(java.time.Duration.ofNanos(this.timeFinishedNanos - this.timeStartedNanos).toMillis())
			}
		);

		$1.printf("[%%s%%d/%%d test%%s successful]",
			new Object[]{
				getTestsSucceededCount() == getTestsFoundCount() ? "All " : "",
				Long.valueOf(getTestsSucceededCount()),
				Long.valueOf(getTestsFoundCount()),
				getTestsSucceededCount() == 1 ? "" : "s"
			}
		);

		long failCount = getTestsFoundCount() - getTestsSucceededCount() - getTestsSkippedCount();

		if (failCount != 0L) {
			$1.printf(" [%%s%%d/%%d test%%s failed]",
				new Object[]{
					failCount == getTestsFoundCount() ? "All " : "",
					Long.valueOf(failCount),
					Long.valueOf(getTestsFoundCount()),
					failCount == 1L ? "" : "s"
				}
			);
		}

		if (getTestsSkippedCount() != 0L) {
			$1.printf(" [%%d/%%d test%%s skipped]",
				new Object[]{
					Long.valueOf(getTestsSkippedCount()),
					Long.valueOf(getTestsFoundCount()),
					getTestsSkippedCount() == 1L ? "" : "s"
				}
			);
		}

		$1.println();

  			%s

		$1.flush();
	}
"""
    .formatted(
        isTimeShown ? "\"Test run finished after %d ms%n\"" : "\"\"",
        missingTestCaseClassnames.size() == 0 ? "" :
        "$1.printf(\"[Warning: %%d functional test%%s skipped: %%s]%%n\", new Object[]{Integer.valueOf(%d), %s, %s});".formatted(
            missingTestCaseClassnames.size(),
            missingTestCaseClassnames.size() == 1 ? "\"\"" : "\"s\"",
            missingTestCaseClassnames.stream()
                .collect(Collectors.joining(
                    ", ",
                    "\"",
                    "\""
            ))
        )
    )
        ,
        CtBehavior::setBody,
        cc,
        "printTo",
        "java.io.PrintWriter"
        );
}

    
    /**
     * Replaces getDisplayName() with a version that strips the names JUnit Platform Suite, JUnit
     * Vintage and JUnit Jupiter. An engine node's name thus becomes blank, which the tree printer
     * rewrite treats as a node to hide.
     */
    private static void instrumentTestDisplayName(final CtClass cc) throws Exception {
        transformClass(
            """
                {
                    return $0.displayName
                        .replaceAll("JUnit Platform Suite", "")
                        .replaceAll("JUnit Vintage", "")
                        .replaceAll("JUnit Jupiter", "");
                }
            """
            ,
            CtBehavior::setBody,
            cc,
            "getDisplayName"
        );
    }


    /**
     * Adds three helpers to cc and runs them at the start of print(TreeNode), so node visibility
     * is settled before printing.
     */
    private static void instrumentCollapseTestResultStructure (final CtClass cc) throws Exception {
        // Enabled by a hide value containing success, e.g. -Dchecks=hide-success.
        final boolean hideSuccess = opts.getOrDefault("hide", "").contains("success");

        // A node is hidden when it has no identifier, or when its display name is an engine name
        // or blank.
        final String setBoilerplateInvisibleSrc =
        """
        private void setBoilerplateInvisible(org.junit.platform.console.tasks.TreeNode node) {
            if (node.identifier().isEmpty()) {
                node.visible = false;
                return;
            }

            org.junit.platform.launcher.TestIdentifier id = (org.junit.platform.launcher.TestIdentifier)node.identifier().get();
            java.lang.String name = id.getDisplayName();

            if (name.equals("JUnit Jupiter") || name.equals("JUnit Vintage") || name.equals("JUnit Platform Suite") || name.isBlank()) {
                node.visible = false;
            }
        }
    """;

        // Applies the boilerplate check to every node depth-first, starting at the given node.
        final String recSetBoilerplateInvisibleSrc =
        """
        private void recSetBoilerplateInvisible(org.junit.platform.console.tasks.TreeNode node) {
            setBoilerplateInvisible(node);

            java.util.Iterator it = node.children.iterator();
            while (it.hasNext()) {
                org.junit.platform.console.tasks.TreeNode next = (org.junit.platform.console.tasks.TreeNode)it.next();
                recSetBoilerplateInvisible(next);
            }
        }
    """;

        // Post-order walk returning whether a node must stay shown: the node was visible and
        // either did not succeed or has a failing descendant. A node with no result counts as not
        // successful. A blank-named node is hidden but still passes true upward. Example: a class
        // node that succeeded, with one failed method, stays visible while its passing methods are
        // hidden.
        final String recHideSuccessfulTestsSrc =
        """
        private boolean recSetTestVisibility(org.junit.platform.console.tasks.TreeNode node) {
            java.util.Optional ter = node.result();
            boolean wasOriginallyVisible = node.visible;

            boolean isSuccess = ter.isPresent() && ((org.junit.platform.engine.TestExecutionResult)ter.get()).getStatus() == org.junit.platform.engine.TestExecutionResult.Status.SUCCESSFUL;

            boolean hasFailedChildren = false;
            java.util.Iterator it = node.children.iterator();
            while (it.hasNext()) {
                org.junit.platform.console.tasks.TreeNode next = (org.junit.platform.console.tasks.TreeNode)it.next();
                boolean hasFailedChild = recSetTestVisibility(next);
                hasFailedChildren = hasFailedChildren || hasFailedChild;
            }

            java.util.Optional nodeId = node.identifier();
            boolean nameIsBoring = nodeId.isEmpty() || ((org.junit.platform.launcher.TestIdentifier)nodeId.get()).getDisplayName().isBlank();

            boolean needsVisible = wasOriginallyVisible && (!isSuccess || hasFailedChildren);
            if (!needsVisible || nameIsBoring) {
                node.visible = false;
            }
            return needsVisible;
        }
    """;

        // Each helper is added before the code that calls it, since CtNewMethod.make compiles the
        // source against cc as it stands.
        cc.addMethod(CtNewMethod.make(setBoilerplateInvisibleSrc, cc));
        cc.addMethod(CtNewMethod.make(recSetBoilerplateInvisibleSrc, cc));
        cc.addMethod(CtNewMethod.make(recHideSuccessfulTestsSrc, cc));

        // Success hiding runs first because it reads each node's current visible flag as its
        // original state. Otherwise it would count nodes already hidden by the boilerplate pass as
        // not needed.
        transformClass(
        """
        {
            %s
            recSetBoilerplateInvisible($1);
        }
        """.formatted(hideSuccess ? "recSetTestVisibility($1);" : ""),
            CtBehavior::insertBefore,
            cc,
            "print",
            "org.junit.platform.console.tasks.TreeNode"
        );
    }


    /**
     * These four interfaces mirror java.util.function types but let their methods throw checked
     * exceptions, so Javassist calls can be passed as lambdas and method references.
     */
    @FunctionalInterface
    public static interface ExcFunction<T, U> {
        U apply(T t) throws Exception;
    }

    @FunctionalInterface
    public static interface ExcConsumer<T> {
        void consume(T t) throws Exception;
    }

    @FunctionalInterface
    public static interface ExcBiFunction<T, U, V> {
        V apply(T t, U u) throws Exception;
    }

    @FunctionalInterface
    public static interface ExcBiConsumer<T, U> {
        void consume(T t, U u) throws Exception;
    }


    /* get the declared methods with the given name whose parameter type names
     * equal the given ones, in order */

    private static Stream<CtMethod> getMethodsByParamTypes(final CtClass cc, final String methodName, final String... paramTypes) {
        // An empty paramTypes matches only methods without parameters, and nested types must use
        // the binary $ form, as in EngineDiscoveryOrchestrator$Phase.
        final List<String> paramTypesList = Arrays.asList(paramTypes);
        return Arrays.stream(cc.getDeclaredMethods())
                .filter(method -> method.getName().equals(methodName))
                .filter(method -> {
                    try {
                        return Arrays.stream(method.getParameterTypes())
                                .map(CtClass::getName).toList().equals(paramTypesList);
                    } catch (Exception e) {
                        // A parameter type the pool cannot resolve makes getParameterTypes throw,
                        // and such a method is treated as not matching.
                        return false;
                    }
                });
    }


    /**
     * Adds the error catch to each method annotated with Jupiter's Test or ParameterizedTest, and
     * a class with none returns the original bytes. A method whose catch fails to compile is
     * reported and left as is.
     */
    private byte[] instrumentCatch (final byte[] defaultBytecodeValue, final CtClass cc) throws IOException, CannotCompileException {
        final List<CtMethod> testMethods = Arrays.stream(cc.getDeclaredMethods())
            .filter(method -> method.hasAnnotation(Test.class) || method.hasAnnotation(ParameterizedTest.class))
            .toList();

        if (testMethods.isEmpty())    return defaultBytecodeValue;
        testMethods.forEach(method -> {
            try {
                addCatch(method);
            } catch (Exception e) {
                System.err.println("CheckThat error message simplification problem");
            }
        });

        return cc.toBytecode();
    }


    /**
     * Wraps the whole method body in a catch for Error, which covers the opentest4j failures and
     * NoClassDefFoundError, while checked and runtime exceptions pass through untouched. A
     * MultipleFailuresError holding exactly one AssertionFailedError is unwrapped to that one
     * failure, so it reads like a plain assertion failure.
     */
    public void addCatch (final CtMethod method) throws CannotCompileException, NotFoundException {
        method.addCatch(
        """
        if ($e instanceof org.opentest4j.AssertionFailedError) {
            throw new check.CheckThat.ToThePointEq((org.opentest4j.AssertionFailedError)$e);
        } else {
            if ($e instanceof org.opentest4j.MultipleFailuresError) {
                org.opentest4j.MultipleFailuresError mfe = (org.opentest4j.MultipleFailuresError)$e;
                if (mfe.getFailures().size() == 1 && mfe.getFailures().get(0) instanceof org.opentest4j.AssertionFailedError) {
                    throw new check.CheckThat.ToThePointEq((org.opentest4j.AssertionFailedError)mfe.getFailures().get(0));
                }
                throw new check.CheckThat.ToThePoints(mfe);
            } else if ($e instanceof java.lang.NoClassDefFoundError) {
                throw new check.CheckThat.NoClassFoundException((java.lang.NoClassDefFoundError)$e);
            } else {
                throw new check.CheckThat.ToThePoint($e);
            }
        }
        """
        , ClassPool.getDefault().get(Error.class.getName())
        );
    }


    /* rethrows any throwable without having to declare it */

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable toThrow)  throws T {
        // The cast is unchecked after erasure, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) toThrow;
    }
}
