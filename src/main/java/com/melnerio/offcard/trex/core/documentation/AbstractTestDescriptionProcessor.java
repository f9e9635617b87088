/*
 * Collects documentation data from compiled test classes over the annotation-processing rounds and
 * hands the finished descriptions to a subclass. In each round with root elements, every root type
 * assignable to TestCase, TestScenario or TestPreparation is turned into a Collector.
 * processTestElement gathers the shared data, and the type-specific method adds its own entries
 * and recurses into nested test types. The Collectors are kept in the shared descriptions set. In
 * the first round without root elements, they become TestDescription objects sorted by NAME. The
 * set is then cleared and the sorted result goes to processTestDescriptions.
 */
package com.melnerio.offcard.trex.core.documentation;

import static com.melnerio.offcard.trex.core.documentation.DescriptionType.FOCUS;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.ID;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.NAME;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.POSTPROCESSING;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.POSTPROCESSING_PER_CHILD;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.PREPROCESSING;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.PREPROCESSING_PER_CHILD;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.SHORT_ID;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.TEST_CASE;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.TEST_PREPARATION;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.TEST_SCENARIO;
import static com.melnerio.offcard.trex.core.documentation.DescriptionType.VERIFICATION;

import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestPreparation;
import com.melnerio.offcard.trex.core.TestScenario;
import com.melnerio.offcard.trex.core.documentation.TestDescription.TestType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;

/**
 * Die Klasse <code>AbstractTestDescriptionProcessor</code> ist eine
 * Implementation eines <code>AnnotationProcessor</code> und dient der Suche
 * nach Testklassen. Als Ergebnis wird die &uuml;bersetzte <i>Testbeschreibung</i>
 * an implementierende Klassen &uuml;bergeben.
 */

@SupportedAnnotationTypes("*")
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public abstract class AbstractTestDescriptionProcessor extends AbstractProcessor {

   /**
    * Inkrementierter Datensammler der Datenelemente, die f&uuml;r das endg&uuml;ltige Beschreibungsobjekt
    * von <code>TestDescription</code> verwendet werden.
    */
   static final class Collector {
      /**
       * Set by processTestCase, processTestScenario or processTestPreparation after
       * processTestElement has filled the common entries.
       */
      TestType testType;
      /**
       * One text per DescriptionType; a second put for the same key replaces the first.
       */
      Map<DescriptionType,String> descItems = new HashMap<DescriptionType, String>();
      /**
       * Stays null when the type has no CoveredRequirements annotation; refs likewise stays null
       * without References.
       */
      String[] reqs = null;
      String[] refs = null;
      /**
       * The annotation instances as read from the element, each null when absent; both may be set
       * at once.
       */
      Author author;
      Authors authors;
   }

	/**
	 * Menge, die sämtliche Beschreibungen der aktuellen Prozessierung enthält.
	 */
	private Set<Collector> descriptions;

	/**
	 * Erzeugt eine neue <code>AbstractTestDescriptionProcessor</code>.
	 */
   protected AbstractTestDescriptionProcessor() {

      super();

   }

   /**
    * Liefert die unterst&uuml;tzten Annotations.<br>
    * <br>
    *
    * @return (kann nicht <code>null</code> sein)<br>
    *           unterst&uuml;tzte Quell-Script-Annotationen
    * @see javax.annotation.processing.AbstractProcessor#getSupportedAnnotationTypes()
    */
   @Override
   public final Set<String> getSupportedAnnotationTypes() {

      // "*" makes the processor ask for every round, even one whose sources carry no annotations.
      // That is needed because output happens in a round without root elements. The method is
      // final, so subclasses cannot narrow it.
      Set<String> result = new HashSet<String>();
      result.add("*");
      result = Collections.unmodifiableSet(result);
      return result;

   }

   /**
    * Liefert zu unterst&uuml;tzende Quellversion.<br>
    * <br>
    *
    * @return zu <i>javac</i> kompatible Quellversion
    * @see javax.annotation.processing.AbstractProcessor#getSupportedSourceVersion()
    */
   @Override
   public SourceVersion getSupportedSourceVersion() {

      // A subclass that carries its own SupportedSourceVersion gets the version read by the
      // superclass; otherwise RELEASE_6 is returned.
      return getClass().isAnnotationPresent(SupportedSourceVersion.class) ?
            super.getSupportedSourceVersion() :
               SourceVersion.RELEASE_6;

   }

   /**
    * Verarbeitet &uuml;bergebene Daten.<br>
    * <br>
    *
    * @return <code>false</code><br>
    * @see javax.annotation.processing.AbstractProcessor#process(java.util.Set, javax.annotation.processing.RoundEnvironment)
    */
   @Override
   public final boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {

      // Rounds with root elements only collect. The first later round without any triggers
      // building and delivery of the descriptions.
      if (roundEnv.getRootElements().size() > 0) {
         // Mirrors of the three base types, used below for isAssignable checks on each root type.
         TypeMirror testCaseType = this.processingEnv.getElementUtils().getTypeElement(TestCase.class.getName()).asType();
         TypeMirror testScenarioType = this.processingEnv.getElementUtils().getTypeElement(TestScenario.class.getName()).asType();
         TypeMirror testPreparationType = this.processingEnv.getElementUtils().getTypeElement(TestPreparation.class.getName()).asType();
         // Created lazily and kept across rounds, so collections from several rounds add up until
         // the output branch resets it.
         if (this.descriptions == null) {
         	this.descriptions = new HashSet<AbstractTestDescriptionProcessor.Collector>();
         }
         // Only type elements are checked, in the order case, scenario, preparation. A type
         // assignable to more than one base type is handled only by the first match.
         for (Element element : roundEnv.getRootElements()) {
            if (element instanceof TypeElement) {
               TypeMirror type = element.asType();
               if (this.processingEnv.getTypeUtils().isAssignable(type, testCaseType)) {
               	this.descriptions.add(processTestCase((TypeElement)element));
               } else if (this.processingEnv.getTypeUtils().isAssignable(type, testScenarioType)) {
               	this.descriptions.add(processTestScenario((TypeElement)element));
               } else if (this.processingEnv.getTypeUtils().isAssignable(type, testPreparationType)) {
               	this.descriptions.add(processTestPreparation((TypeElement)element));
               }
            }
         }
      } else {
         // The TreeSet orders by NAME, which is the qualified class name. Two descriptions whose
         // NAME compares equal count as one, and only the first added is kept.
         Set<TestDescription> testDescriptions = new TreeSet<TestDescription>(new Comparator<TestDescription>() {

         	@Override
					public int compare(TestDescription td1, TestDescription td2) {
         		
						return td1.getDescription(NAME).compareTo(td2.getDescription(NAME));
					}
				});
         // Collector defines no equals or hashCode, so the HashSet held each collected instance
         // separately; here each becomes one TestDescription.
         for (Collector item : this.descriptions) {
         	testDescriptions.add(new TestDescription(item.testType, item.descItems, item.reqs, item.refs, item.author, item.authors, null));
         }
         // Cleared before delivery so a later round starts with a fresh set.
         this.descriptions = null;
         // The subclass gets a read-only view of the sorted set.
         processTestDescriptions(Collections.unmodifiableSet(testDescriptions));
      }
      // Returning false leaves the annotations unclaimed, so other processors still receive them.
      return false;

   }

   /**
    * Verarbeitet die gesammelten Testbeschreibungen.<br>
    * <br>
    * Die Menge ist unver&auml;nderlich und nach Namen sortiert.<br>
    *
    * @param testDescriptions (kann nicht <code>null</code> sein)<br>
    *                         Menge von Testbeschreibungen
    */
   protected abstract void processTestDescriptions(Set<TestDescription> testDescriptions);

   /**
    * Kann verwendet werden um das Element in einen Beschreibungswert zu
    * &uuml;bersetzen.<br>
    * <br>
    *
    * @param element (kann nicht <code>null</code> sein)<br>
    *                auszuwertendes Element
    */
   private Collector processTestCase (TypeElement element) {

      // Common data (name, ids, pre/postprocessing, requirements, references, authors) comes
      // first; the case-specific entries are added on top.
      Collector testCase = processTestElement(element);

   	// Looked up again here because this method also runs for nested types, not only from process.
   	TypeMirror testCaseType = this.processingEnv.getElementUtils().getTypeElement(TestCase.class.getName()).asType();
   	TypeMirror testScenarioType = this.processingEnv.getElementUtils().getTypeElement(TestScenario.class.getName()).asType();
   	TypeMirror testPreparationType = this.processingEnv.getElementUtils().getTypeElement(TestPreparation.class.getName()).asType();

   	testCase.testType = TestType.CASE;
      String d;
      // The class-level Description becomes the TEST_CASE text; without it no TEST_CASE entry
      // exists.
      if ((d = getDescription(element)) != null) {
         testCase.descItems.put(TEST_CASE, d);
      }
      // Methods contribute FOCUS and VERIFICATION texts. Nested types are processed recursively
      // and added straight to the shared set, not to this Collector. For example, a nested class
      // Outer.Inner extending TestCase yields its own description named "pkg.Outer.Inner".
      for (Element e : element.getEnclosedElements()) {
      	if (e instanceof ExecutableElement) {
      		ExecutableElement method = (ExecutableElement)e;
	         String n = method.getSimpleName().toString();
	         // Only the parameterless overload counts; focus(int) or a focus method without
	         // Description adds nothing.
	         if ("focus".equals(n) && method.getParameters().size() == 0 &&
	            (d = getDescription(method)) != null) {
	         	testCase.descItems.put(FOCUS, d);
	         } else if ("verification".equals(n) && method.getParameters().size() == 0 &&
		            (d = getDescription(method)) != null) {
	         	testCase.descItems.put(VERIFICATION, d);
	         }
	      } else if (e instanceof TypeElement) {
            TypeMirror type = e.asType();
            if (this.processingEnv.getTypeUtils().isAssignable(type, testCaseType)) {
            	// descriptions is non-null here because process creates it before any processTest
            	// method runs.
            	this.descriptions.add(processTestCase((TypeElement)e));
            } else if (this.processingEnv.getTypeUtils().isAssignable(type, testScenarioType)) {
            	this.descriptions.add(processTestScenario((TypeElement)e));
            } else if (this.processingEnv.getTypeUtils().isAssignable(type, testPreparationType)) {
            	this.descriptions.add(processTestPreparation((TypeElement)e));
            }
	      }
      }

      return testCase;

   }

   /**
    * Kann verwendet werden um das Element in einen Beschreibungswert zu
    * &uuml;bersetzen.<br>
    * <br>
    *
    * @param element (kann nicht <code>null</code> sein)<br>
    *                auszuwertendes Element
    */
   private Collector processTestScenario (TypeElement element) {

      // Same pattern as processTestCase, with the per-child pre/postprocessing texts instead of
      // focus and verification.
      Collector testScenario = processTestElement(element);

   	TypeMirror testCaseType = this.processingEnv.getElementUtils().getTypeElement(TestCase.class.getName()).asType();
   	TypeMirror testScenarioType = this.processingEnv.getElementUtils().getTypeElement(TestScenario.class.getName()).asType();
   	TypeMirror testPreparationType = this.processingEnv.getElementUtils().getTypeElement(TestPreparation.class.getName()).asType();

   	// Overrides no earlier value; processTestElement leaves testType unset.
   	testScenario.testType = TestType.SCENARIO;
      String d;
      // The class-level Description becomes the TEST_SCENARIO text.
      if ((d = getDescription(element)) != null) {
      	testScenario.descItems.put(TEST_SCENARIO, d);
      }
      for (Element e : element.getEnclosedElements()) {
      	if (e instanceof ExecutableElement) {
      		ExecutableElement method = (ExecutableElement)e;
	         String n = method.getSimpleName().toString();
	         // Matches only parameterless methods named exactly preprocessingPerChild or
	         // postprocessingPerChild that carry a Description.
	         if ("preprocessingPerChild".equals(n) && method.getParameters().size() == 0 &&
	            (d = getDescription(method)) != null) {
	         	testScenario.descItems.put(PREPROCESSING_PER_CHILD, d);
	         } else if ("postprocessingPerChild".equals(n) && method.getParameters().size() == 0 &&
		            (d = getDescription(method)) != null) {
	         	testScenario.descItems.put(POSTPROCESSING_PER_CHILD, d);
	         }
	      } else if (e instanceof TypeElement) {
            TypeMirror type = e.asType();
            if (this.processingEnv.getTypeUtils().isAssignable(type, testCaseType)) {
            	// Nested test types inside a scenario become separate descriptions in the shared
            	// set.
            	this.descriptions.add(processTestCase((TypeElement)e));
            } else if (this.processingEnv.getTypeUtils().isAssignable(type, testScenarioType)) {
            	this.descriptions.add(processTestScenario((TypeElement)e));
            } else if (this.processingEnv.getTypeUtils().isAssignable(type, testPreparationType)) {
            	this.descriptions.add(processTestPreparation((TypeElement)e));
            }
	      }
      }

      return testScenario;

   }

   /**
    * Kann verwendet werden um das Element in einen Beschreibungswert zu
    * &uuml;bersetzen.<br>
    * <br>
    *
    * @param element (kann nicht <code>null</code> sein)<br>
    *                auszuwertendes Element
    */
   private Collector processTestPreparation(TypeElement element) {

   	// A preparation has no extra method texts; beyond the common data it only adds
   	// TEST_PREPARATION and recurses into nested types.
   	Collector testPreparation = processTestElement(element);

   	TypeMirror testCaseType = this.processingEnv.getElementUtils().getTypeElement(TestCase.class.getName()).asType();
   	TypeMirror testScenarioType = this.processingEnv.getElementUtils().getTypeElement(TestScenario.class.getName()).asType();
   	TypeMirror testPreparationType = this.processingEnv.getElementUtils().getTypeElement(TestPreparation.class.getName()).asType();

   	testPreparation.testType = TestType.PREPARATION;
   	String d;
      if ((d = getDescription(element)) != null) {
      	testPreparation.descItems.put(TEST_PREPARATION, d);
      }
      for (Element e : element.getEnclosedElements()) {
      	// Methods are skipped here; only nested types matter.
      	if (e instanceof TypeElement) {
            TypeMirror type = e.asType();
            if (this.processingEnv.getTypeUtils().isAssignable(type, testCaseType)) {
            	this.descriptions.add(processTestCase((TypeElement)e));
            } else if (this.processingEnv.getTypeUtils().isAssignable(type, testScenarioType)) {
            	this.descriptions.add(processTestScenario((TypeElement)e));
            } else if (this.processingEnv.getTypeUtils().isAssignable(type, testPreparationType)) {
            	this.descriptions.add(processTestPreparation((TypeElement)e));
            }
	      }
      }

      return testPreparation;

   }

   /**
    * Sammelt die allgemeinen Beschreibungsdaten eines Testelements.<br>
    * <br>
    *
    * @param element (kann nicht <code>null</code> sein)<br>
    *                auszuwertendes Element
    */
   private Collector processTestElement(TypeElement element) {

   	// Builds a fresh Collector each call. The caller must still set testType and the type-specific
   	// entries.
   	Collector testElement = new Collector();

   	String name = element.getQualifiedName().toString();
      TestID testID = element.getAnnotation(TestID.class);
      TestShortID testShortID = element.getAnnotation(TestShortID.class);
      // A missing TestID annotation and an empty value both lead to the fallback below.
      String id = testID != null ? testID.value() : null;
      String shortId = testShortID != null ? testShortID.value() : null;
      // Without a usable id the qualified name serves as id, e.g. "com.x.MyTest".
      if (id == null || id.length() == 0) {
         id = name;
      }
      if (shortId == null || shortId.length() == 0) {
         // The short id is the text after the last '.', '/' or space. "com.x.MyTest" gives index 5
         // and "MyTest". "ABC 12/3" has its space at 3 and slash at 6, so the max is 6 and the
         // result is "3". An id with none of these gives -1 and keeps the whole id.
         int si = id.lastIndexOf('.');
         si = Math.max(si, id.lastIndexOf('/'));
         si = Math.max(si, id.lastIndexOf(' '));
         shortId = id.substring(si + 1);
      }

		// Stored before name is reused as the method-name variable below, so NAME keeps the
		// qualified class name.
		testElement.descItems.put(NAME, name);
		testElement.descItems.put(ID, id);
		testElement.descItems.put(SHORT_ID, shortId);

      String d;
      for (Element e : element.getEnclosedElements()) {
         if (e instanceof ExecutableElement) {
            ExecutableElement method = (ExecutableElement)e;
            name = method.getSimpleName().toString();
            // Only parameterless methods with a Description count. A later match for the same key
            // would replace the text.
            if ("preprocessing".equals(name) && method.getParameters().size() == 0 &&
                  (d = getDescription(method)) != null) {
            	testElement.descItems.put(PREPROCESSING, d);
            }
            if ("postprocessing".equals(name) && method.getParameters().size() == 0 &&
                  (d = getDescription(method)) != null) {
            	testElement.descItems.put(POSTPROCESSING, d);
            }
         }
      }

   	CoveredRequirements coveredRequirements;
   	// The arrays come straight from the annotation values.
   	if ((coveredRequirements = element.getAnnotation(CoveredRequirements.class)) != null) {
   		testElement.reqs = coveredRequirements.value();
   	}
   	References references;
   	if ((references = element.getAnnotation(References.class)) != null) {
   		testElement.refs = references.value();
   	}
   	// Read independently; either or both may be null.
   	testElement.author = element.getAnnotation(Author.class);
   	testElement.authors = element.getAnnotation(Authors.class);

   	return testElement;

   }

   /**
    * Gibt die <i>Description</i> eines Elements zur&uuml;ck.<br>
    * <br>
    *
    * @param element (kann nicht <code>null</code> sein)<br>
    *                auszuwertendes Element
    * @return <code>null</code><br>
    *          wenn keine Beschreibung zum Element gesucht werden konnte<br>
    *          <code>korrekter Wert</code><br>
    *          in allen anderen F&auml;llen
    */
   private static String getDescription(Element element) {

      // Returns the Description value, or null when the annotation is absent. An empty value is
      // non-null, so callers still store it.
      String result = null;
      Description description;
      if ((description = element.getAnnotation(Description.class)) != null) {
         result = description.value();
      }
      return result;

   }

}
