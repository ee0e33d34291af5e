/*
 * Builds SaturnEngine instances over test packages through builder, which fixes the scan root, a
 * SimplePersistentServiceFactory over a fresh map and a SimpleClassScanner; each test then adds
 * its own output settings and generate handlers. The first test runs eve(URL[]), waits on the
 * returned SaturnFuture, checks the scanned model for OrderEntity, then collects the generated
 * .java files from a temp directory and compiles them with the JDK compiler. The second relies on
 * the default source path and reads one generated impl. The third scans only the faulty package
 * and expects the error to be reported.
 */
package com.torvevio.platform.saturn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevio.platform.saturn.context.SaturnContext;
import com.torvevio.platform.saturn.context.service.simple.SimplePersistentServiceFactory;
import com.torvevio.platform.saturn.engine.SaturnEngine;
import com.torvevio.platform.saturn.engine.SaturnFuture;
import com.torvevio.platform.saturn.engine.handler.ControllerGenerateHandler;
import com.torvevio.platform.saturn.engine.handler.ServiceImplGenerateHandler;
import com.torvevio.platform.saturn.engine.handler.ServiceInterfaceGenerateHandler;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentRelation;
import com.torvevio.platform.saturn.scan.SimpleClassScanner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saturn: scan annotated entities into the model, generate sources for it and compile them. */
class SaturnEngineTest {

  /**
   * Each call gets a new ConcurrentHashMap, so scanned model data is not shared between tests.
   */
  private SaturnEngine.Builder builder(String scanPackage) {
    return new SaturnEngine.Builder()
        .setRootScanPackages(new String[] {scanPackage})
        .setPersistentServiceFactory(new SimplePersistentServiceFactory(new ConcurrentHashMap<>()))
        .addClassScanners(new SimpleClassScanner());
  }

  @Test
  void scansModelAndGeneratesSourcesThatCompile(@TempDir File outDir) throws Exception {
    SaturnEngine engine = builder("com.torvevio.platform.saturn.demo.entity")
        .setProjectRoot(outDir)
        .setProjectSrcPath("src/main/java")
        .setProjectRootPackage("com.torvevio.platform.saturn.demo")
        .addGenerateHandlers(new ControllerGenerateHandler())
        .addGenerateHandlers(new ServiceInterfaceGenerateHandler())
        .addGenerateHandlers(new ServiceImplGenerateHandler())
        .build();
    SaturnFuture future = engine.eve(new URL[0]);
    // The context and generated files are read only after waitForCompleted returns.
    future.waitForCompleted();
    SaturnContext context = future.getSaturnContext();
    // getException is a flag, and getErrorMgs supplies the failure message when it is set.
    assertFalse(context.getException(), context.getErrorMgs());

    PersistentClass order = context.getPersistentClassService()
        .queryByClassName("com.torvevio.platform.saturn.demo.entity.OrderEntity");
    // OrderEntity declares no id field, so the key named id has to be found on UuidOpEntity.
    assertEquals("id", context.getPersistentPropertyService()
        .findPrimaryKey("com.torvevio.platform.saturn.demo.entity.OrderEntity").getPropertyName());
    PersistentRelation customer = order.getRelations().stream()
        .filter(r -> "customer".equals(r.getPropertyName())).findFirst().orElseThrow();
    assertEquals("com.torvevio.platform.saturn.demo.entity.CustomerEntity", customer.getPropertyClass());

    List<String> sources;
    // Files.walk is closed by try-with-resources, and every .java file under outDir is collected
    // for both scanned entities.
    try (Stream<Path> files = Files.walk(outDir.toPath())) {
      sources = files.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
    }
    assertTrue(sources.stream().anyMatch(s -> s.endsWith("OrderEntityController.java")), sources.toString());
    assertTrue(sources.stream().anyMatch(s -> s.endsWith("OrderEntityService.java")), sources.toString());
    assertTrue(sources.stream().anyMatch(s -> s.endsWith("OrderEntityServiceImpl.java")), sources.toString());

    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    File classes = new File(outDir, "classes");
    classes.mkdirs();
    // -proc:none turns off annotation processing, and the test's own class path lets generated
    // code resolve the entities, the repositories and platform classes; class files go to
    // outDir/classes.
    List<String> args = new java.util.ArrayList<>(List.of("-proc:none", "-d", classes.getPath(),
        "-cp", System.getProperty("java.class.path")));
    args.addAll(sources);
    // JavaCompiler.run returns 0 only when compilation succeeds, and compiler messages go to the
    // standard streams because the streams are null.
    assertEquals(0, compiler.run(null, null, null, args.toArray(new String[0])));
  }

  @Test
  void defaultSourcePathAndLengthCheckAcceptTheMaximum(@TempDir File outDir) throws Exception {
    // No setProjectSrcPath is given, and the file is read right after eve(), so the test relies on
    // the default src/main/java path and on eve() having written the file before it returns.
    builder("com.torvevio.platform.saturn.demo.entity").setProjectRoot(outDir)
        .setProjectRootPackage("com.torvevio.platform.saturn.demo")
        .addGenerateHandlers(new ServiceImplGenerateHandler()).build().eve();
    String impl = Files.readString(outDir.toPath().resolve(
        "src/main/java/com/torvevio/platform/saturn/demo/service/internal/OrderEntityServiceImpl.java"));
    // OrderEntity.code sets no length, so the generated check accepts values up to and including
    // 255; the check at 203 rules out a strict less-than comparison anywhere in the file.
    assertTrue(impl.contains("getCode().length() <= 255"), impl);
    assertFalse(impl.contains("length() < "), impl);
  }

  @Test
  void relationWithoutRelationAnnotationIsReported() {
    // onlyScan(true) is set and no generate handlers are added, so only the scan runs.
    SaturnEngine engine = builder("com.torvevio.platform.saturn.faulty").onlyScan(true).build();
    engine.eve();
    assertTrue(engine.getSaturnContext().getException());
    // The message has to name the offending field, InvoiceEntity.customer.
    assertTrue(engine.getSaturnContext().getErrorMgs().contains("customer"));
  }
}
