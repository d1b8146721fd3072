/*
 * Runs as the generate goal in the generate-sources phase. It reads a data model spec and a
 * generator configuration from two XML files, then runs one code generator per configured action.
 * Generated Java goes below outputDir/java, which is registered as a compile source root before
 * anything is parsed, and each action writes into the directory matching its package. A failure to
 * open either file, and any RuntimeException from parsing or generation, becomes a
 * MojoFailureException, which fails the build.
 */
package org.evdevia.dmgen.maven;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.evdevia.dmgen.common.GeneratorException;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.config.GeneratorConfig;
import org.evdevia.dmgen.gen.java.concept.DAOInterfaceConceptGenerator;
import org.evdevia.dmgen.gen.java.concept.DtoConceptGenerator;
import org.evdevia.dmgen.gen.java.concept.JdbcDAOConceptGenerator;
import org.evdevia.dmgen.gen.java.concept.JoinDtoConceptGenerator;
import org.evdevia.dmgen.gen.java.concept.TableDefinitionsConceptGenerator;
import org.evdevia.dmgen.gen.java.concept.VocConceptGenerator;
import org.evdevia.dmgen.input.ConfigParser;
import org.evdevia.dmgen.input.DmGenConfigParser;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.impl.spec.DmGenInputParser;
import org.evdevia.dmutils.impl.spec.InputParser;

/**
 * Maven plugin for running dmgen.
 */
@Mojo(name = "generate", defaultPhase = LifecyclePhase.GENERATE_SOURCES)
public class DmGenMojo extends AbstractMojo {

    /** The location of the xml file containing the data model spec. */
    @Parameter(required = true)
    private File dmSpecFile;

    /** The location of the xml file containing the generator configuration. */
    @Parameter(required = true)
    private File dmConfigFile;

    /** The location of the output directory, where generated artifacts will be created. */
    @Parameter(defaultValue = "${project.build.directory}/generated-sources/dmgen")
    private File outputDir;

    /** The maven project the generated sources are added to. */
    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;

    /**
     * The data model is parsed before the config, and both are fully parsed before the first
     * generator runs. As a result, a spec or config error means no generator runs in this
     * execution.
     */
    public void execute() throws MojoExecutionException, MojoFailureException {
        getLog().info("Spec file: " + dmSpecFile);
        getLog().info("Output directory: " + outputDir);

        // The directory is created and added to the project's compile sources even if parsing or
        // generation fails later. getSubDir is called outside the try, so a GeneratorException it
        // throws is not turned into a MojoFailureException here.
        File javaDir = getSubDir(outputDir, "java");
        project.addCompileSourceRoot(javaDir.getAbsolutePath());

        try {
            InputStream inputStream;
            try {
                inputStream = new FileInputStream(dmSpecFile);
            }
            catch (FileNotFoundException fnfe) {
                getLog().error(fnfe);
                // Only the message of the missing-file exception goes into the
                // MojoFailureException; the full exception is written to the error log just
                // before.
                throw new MojoFailureException(fnfe.getMessage());
            }
            InputParser inputParser = new DmGenInputParser();
            DataModel dataModel = inputParser.parseDataModel(inputStream);
            Log log = getLog();
            if (log.isDebugEnabled()) {
                log.debug(dataModel.toString());
            }
            InputStream configStream;
            try {
                configStream = new FileInputStream(dmConfigFile);
            }
            catch (FileNotFoundException fnfe) {
                getLog().error(fnfe);
                throw new MojoFailureException(fnfe.getMessage());
            }
            ConfigParser configParser = new DmGenConfigParser(getLog());
            // DmGenConfigParser rethrows its parse and validation errors as RuntimeExceptions, so
            // they end in the catch below.
            GeneratorConfig config = configParser.parseGeneratorConfig(configStream);
            if (log.isDebugEnabled()) {
                log.debug("Successfully parsed config.");
            }
            Iterator<GeneratorAction> actionIterator = config.getGeneratorActionIterator();
            while (actionIterator.hasNext()) {
                // The config parser only accepts the six concept names tested below, so each
                // parsed action matches one branch. In every branch the package attribute decides
                // both the target directory and the package passed to the generator, and only the
                // join DTO generator also receives the log.
                GeneratorAction action = actionIterator.next();

                // Do the generation for the current action.
                if (action.getConceptName().equals(DmGenConfigParser.getDtoGenConceptName())) {
                    File actionDir = getPackageSubDir(javaDir, action.getPackageName());
                    DtoConceptGenerator dtoGenerator = new DtoConceptGenerator(action, dataModel);
                    dtoGenerator.generateFiles(actionDir, action.getPackageName());
                }
                else if (action.getConceptName().equals(DmGenConfigParser.getJoinDtoConceptName())) {
                    File actionDir = getPackageSubDir(javaDir, action.getPackageName());
                    JoinDtoConceptGenerator joinDtoGenerator = new JoinDtoConceptGenerator(action, dataModel, log);
                    joinDtoGenerator.generateFiles(actionDir, action.getPackageName());
                }
                else if (action.getConceptName().equals(DmGenConfigParser.getTableDefinitionsConceptName())) {
                    File actionDir = getPackageSubDir(javaDir, action.getPackageName());
                    TableDefinitionsConceptGenerator tableDefinitionsGenerator = new TableDefinitionsConceptGenerator(action, dataModel);
                    tableDefinitionsGenerator.generateFiles(actionDir, action.getPackageName());
                }
                else if (action.getConceptName().equals(DmGenConfigParser.getDAOInterfaceConceptName())) {
                    File actionDir = getPackageSubDir(javaDir, action.getPackageName());
                    DAOInterfaceConceptGenerator daoGenerator = new DAOInterfaceConceptGenerator(action, dataModel);
                    daoGenerator.generateFiles(actionDir, action.getPackageName());
                }
                else if (action.getConceptName().equals(DmGenConfigParser.getJdbcDAOConceptName())) {
                    File actionDir = getPackageSubDir(javaDir, action.getPackageName());
                    JdbcDAOConceptGenerator jdbcDAOGenerator = new JdbcDAOConceptGenerator(action, dataModel);
                    jdbcDAOGenerator.generateFiles(actionDir, action.getPackageName());
                }
                else if (action.getConceptName().equals(DmGenConfigParser.getVocConceptName())) {
                    File actionDir = getPackageSubDir(javaDir, action.getPackageName());
                    VocConceptGenerator vocConceptGenerator = new VocConceptGenerator(action, dataModel);
                    vocConceptGenerator.generateFiles(actionDir, action.getPackageName());
                }
            }
        }
        catch (RuntimeException re) {
            // The log gets the exception with its stack trace plus the output and spec paths,
            // while the MojoFailureException carries only the message.
            getLog().error(
                "Error generating output to [" + outputDir.getAbsolutePath() + "] from xml file [" +
                dmSpecFile.getAbsolutePath() + "]", re
            );
            throw new MojoFailureException(re.getMessage());
        }
    }

    /**
     * Maps a dotted package name onto nested directories below javaDir without creating them. For
     * example, javaDir target/generated-sources/dmgen/java and "org.example.dto" give
     * target/generated-sources/dmgen/java/org/example/dto. The dot is escaped because split takes
     * a regular expression.
     */
    private File getPackageSubDir(File javaDir, String packageName) {
        File currDir = javaDir;
        String[] packageParts = packageName.split("\\.");
        for (int n = 0; n < packageParts.length; ++n) {
            currDir = new File(currDir, packageParts[n]);
        }
        return currDir;
    }

    /**
     * Deletes everything inside dir depth-first but keeps dir itself. A subdirectory is emptied by
     * the recursive call before its own delete, because File.delete fails on a non-empty
     * directory. The first entry that cannot be deleted aborts with a GeneratorException and
     * leaves the rest in place, and a missing dir is left untouched.
     */
    private void cleanOutputDir(File dir) {
        if (dir.exists()) {
            String[] contents = dir.list();
            for (int n = 0; n < contents.length; ++n) {
                File subFile = new File(dir.getAbsolutePath() + File.separator + contents[n]);
                if (!subFile.isDirectory()) {
                    boolean deleted = subFile.delete();
                    if (!deleted) {
                        throw new GeneratorException(
                            "While cleaning output directory: Failed for " + subFile.getAbsolutePath());
                    }
                }
                else {
                    cleanOutputDir(subFile);
                    boolean deleted = subFile.delete();
                    if (!deleted) {
                        throw new GeneratorException(
                            "While cleaning output directory: Failed for " + subFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Returns dir/dirName, creating it along with any missing parents. An existing directory is
     * reused as is, and an existing regular file of that name causes a GeneratorException.
     */
    private File getSubDir(File dir, String dirName) {
        String absolutePath = dir.getAbsolutePath();
        File subDirFile = new File(absolutePath, dirName);
        if (!subDirFile.exists()) {
            boolean success = subDirFile.mkdirs();
            if (success) {
                return subDirFile;
            }
            else {
                throw new GeneratorException(
                    "Could not create subdirectory " + subDirFile.getAbsolutePath());
            }
        }
        else {
            if (!subDirFile.isDirectory()) {
                throw new GeneratorException(
                    "Could not create subdirectory " + subDirFile.getAbsolutePath() +
                    " since it exists, but is not a directory.");
            }
            else {
                return subDirFile;
            }
        }
    }
}
