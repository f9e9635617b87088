/*
 * Builds a documentation model of one test element from its anchor and from annotations on its
 * class hierarchy. The reflective constructor classifies the element as a case, scenario or
 * preparation and stores its name, ID, short ID and phase descriptions in an array indexed by
 * DescriptionType ordinal. It then collects covered requirements, references and authors, and
 * gathers @Parameter fields, first from each ancestor anchor (outermost first, marked inherited)
 * and then from the element's own classes. A second, package-level constructor fills the same
 * model from explicit values. Getters hand out copies, and rendering is delegated to formatters.
 */
package com.melnerio.offcard.trex.core.documentation;

import com.melnerio.offcard.trex.core.TestElement;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class provides an internal data model for a test description which is obtained by executing all
 * introspection activities on test elements and test cases.
 */
public final class TestDescription
{
    /**
     * Looked up once and reused for every anchor: for the anchor passed in and for each parent
     * visited during the parameter walk.
     */
    private static final Method TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS =
            Reflector.getAccessibleMethod(TestElementAnchor.class, "getElementClass");

    /**
     * Sizes the descriptions array so that every DescriptionType ordinal has its own slot.
     */
    private static final int NUMBER_OF_TYPES = DescriptionType.values().length;

    /**
     * Method names searched with Class.getMethod and no parameter types, so only public
     * no-argument methods of these names can carry a phase description.
     */
    static final String METHOD_FOCUS                    = "focus";
    static final String METHOD_POSTPROCESSING           = "postprocessing";
    static final String METHOD_POSTPROCESSING_PER_CHILD = "postprocessingPerChild";
    static final String METHOD_PREPROCESSING            = "preprocessing";
    static final String METHOD_PREPROCESSING_PER_CHILD  = "preprocessingPerChild";
    static final String METHOD_VERIFICATION             = "verification";


    /**
     * The kind of element described; it decides which description slots the reflective constructor
     * fills and what the describesTest* queries answer.
     */
    enum TestType
    {
        CASE,
        SCENARIO,
        PREPARATION
    }


    private TestType testType;

    /**
     * One slot per DescriptionType; a slot stays null when no text was found or given.
     */
    private String[] descriptions;

    /**
     * Either null or a non-empty array of trimmed, non-empty strings, as left by
     * setCoveredRequirements.
     */
    private String[] coveredRequirements;

    /**
     * Like coveredRequirements, authors and references are null rather than empty; parameters is
     * always set by both constructors.
     */
    private String[]   references;
    private Author[]   authors;
    private Parameter[] parameters;


    /**
     * Created on the first toString call and reused by later calls.
     */
    private PlainTextFormatter textFormatter;





    /**
     * Uses the runtime class of the element instance rather than asking the anchor for its class.
     */
    public TestDescription(final TestElement element)
    {
        this(element.getAnchor(), element.getClass());
    }

    /**
     * Asks the anchor for its element class through the shared reflective method; the cast to a
     * TestElement subclass is unchecked.
     */
    public TestDescription(final TestElementAnchor element)
    {
        this(element, (Class<? extends TestElement>) Reflector.invoke(TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS, element));
    }

    /**
     * Everything is derived from the anchor and the class; the order of steps matters only for
     * parameters, where later entries replace earlier ones with the same name.
     */
    private TestDescription(final TestElementAnchor anchor, Class<? extends TestElement> clazz)
    {
        super();

        final ArrayDeque<TestElementAnchor> parentStack = new ArrayDeque<>();

        TestElementAnchor                                 current        = anchor;
        final Map<String, Parameter> parameterMap = new LinkedHashMap<>();

        // Checks run in the order case, scenario, preparation, so the first match wins; an anchor
        // matching none is rejected before any field is filled.
        if (anchor.isTestCase())
        {
            this.testType = TestType.CASE;
        } else if (anchor.isTestScenario())
        {
            this.testType = TestType.SCENARIO;
        } else if (anchor.isTestPreparation())
        {
            this.testType = TestType.PREPARATION;
        } else
        {
            throw new IllegalStateException("test element '" + anchor + "' is neither test case, nor test scenario, nor test preparation");
        }

        // Identity slots come from the anchor itself, not from annotations, so they are filled for
        // every kind of element.
        this.descriptions = new String[NUMBER_OF_TYPES];

        this.descriptions[DescriptionType.NAME.ordinal()] = anchor.getElementName();
        this.descriptions[DescriptionType.ID.ordinal()] = anchor.getElementID();
        this.descriptions[DescriptionType.SHORT_ID.ordinal()] = anchor.getElementShortID();


        // Reused for the class-level annotation and then for each phase method in turn.
        Description      description;
        CoveredRequirements requirements;
        References       references;

        // The class-level description is searched up the superclass chain; its text lands in the
        // TEST_CASE, TEST_SCENARIO or TEST_PREPARATION slot depending on the kind.
        description = getAnnotation(clazz, Description.class);

        if (anchor.isTestCase())
        {
            if (description != null)
            {
                this.descriptions[DescriptionType.TEST_CASE.ordinal()] = description.value().trim();
            }

            // A case reads preprocessing, focus, verification and postprocessing; each text is
            // trimmed, and a missing method or annotation leaves its slot null.
            description = getAnnotation(clazz, METHOD_PREPROCESSING, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.PREPROCESSING.ordinal()] = description.value().trim();
            }

            description = getAnnotation(clazz, METHOD_FOCUS, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.FOCUS.ordinal()] = description.value().trim();
            }

            description = getAnnotation(clazz, METHOD_VERIFICATION, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.VERIFICATION.ordinal()] = description.value().trim();
            }

            description = getAnnotation(clazz, METHOD_POSTPROCESSING, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.POSTPROCESSING.ordinal()] = description.value().trim();
            }
        } else if (anchor.isTestScenario())
        {
            if (description != null)
            {
                this.descriptions[DescriptionType.TEST_SCENARIO.ordinal()] = description.value().trim();
            }

            // A scenario reads preprocessing, the two per-child phases and postprocessing, but no
            // focus or verification.
            description = getAnnotation(clazz, METHOD_PREPROCESSING, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.PREPROCESSING.ordinal()] = description.value().trim();
            }

            description = getAnnotation(clazz, METHOD_PREPROCESSING_PER_CHILD, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.PREPROCESSING_PER_CHILD.ordinal()] = description.value().trim();
            }

            description = getAnnotation(clazz, METHOD_POSTPROCESSING_PER_CHILD, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.POSTPROCESSING_PER_CHILD.ordinal()] = description.value().trim();
            }

            description = getAnnotation(clazz, METHOD_POSTPROCESSING, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.POSTPROCESSING.ordinal()] = description.value().trim();
            }
        } else if (anchor.isTestPreparation())
        {
            if (description != null)
            {
                this.descriptions[DescriptionType.TEST_PREPARATION.ordinal()] = description.value().trim();
            }

            // A preparation reads only preprocessing and postprocessing.
            description = getAnnotation(clazz, METHOD_PREPROCESSING, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.PREPROCESSING.ordinal()] = description.value().trim();
            }

            description = getAnnotation(clazz, METHOD_POSTPROCESSING, Description.class);

            if (description != null)
            {
                this.descriptions[DescriptionType.POSTPROCESSING.ordinal()] = description.value().trim();
            }
        } else
        {
            // Unreachable in practice, because the same three checks above already threw for any
            // other kind.
            assert false : "test element '" + anchor + "' is neither test case nor test scenario nor test preparation";
        }

        // As with the description, the nearest class in the superclass chain that carries the
        // annotation supplies it.
        requirements = getAnnotation(clazz, CoveredRequirements.class);

        if (requirements != null)
        {
            this.setCoveredRequirements(requirements.value());
        }

        references = getAnnotation(clazz, References.class);

        if (references != null)
        {
            this.setReferences(references.value());
        }

        // Both the single author annotation and the container annotation are read, so either form
        // or both may be used on a class.
        this.setAuthors(getAnnotation(clazz, com.melnerio.offcard.trex.core.documentation.Author.class), getAnnotation(clazz, Authors.class));

        // Pushes each ancestor, so the deque pops the outermost ancestor first; for anchor C under
        // B under A, B and then A are pushed, and A is popped before B.
        while ((current = current.getParent()) != null)
        {
            parentStack.push(current);
        }

        while (!parentStack.isEmpty())
        {
            current = parentStack.pop();

            final ArrayDeque<Class<?>> classStack;
            // Unchecked cast of the class reported by the ancestor anchor.
            Class<? extends TestElement>                              parentClass = (Class<? extends TestElement>) Reflector.invoke(TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS, current);

            classStack = new ArrayDeque<>();

            // Climbs until reaching the class that directly extends TestElement; that class is not
            // pushed, so its fields and those above it are not scanned, and popping yields the
            // most general scanned class first.
            while (parentClass.getSuperclass() != TestElement.class)
            {
                classStack.push(parentClass);
                parentClass = (Class<? extends TestElement>) parentClass.getSuperclass();
            }

            while (!classStack.isEmpty())
            {
                for (final Field field : classStack.pop().getDeclaredFields())
                {
                    if (field.getAnnotation(com.melnerio.offcard.trex.core.Parameter.class) != null)
                    {
                        // Marked inherited because the field belongs to an enclosing element; a
                        // later put with the same name replaces the value but keeps the key's
                        // original position in the LinkedHashMap.
                        final Parameter param = new Parameter(field, true);

                        parameterMap.put(param.getName(), param);
                    }
                }
            }
        }

        final ArrayDeque<Class<?>> classStack;

        classStack = new ArrayDeque<>();

        // Same climb for the element's own class; after this loop clazz no longer refers to the
        // element's class.
        while (clazz.getSuperclass() != TestElement.class)
        {
            classStack.push(clazz);
            clazz = (Class<? extends TestElement>) clazz.getSuperclass();
        }

        while (!classStack.isEmpty())
        {
            for (final Field field : classStack.pop().getDeclaredFields())
            {
                if (field.getAnnotation(com.melnerio.offcard.trex.core.Parameter.class) != null)
                {
                    // Not inherited; an own field named like an ancestor's parameter replaces that
                    // entry, so the element's own declaration wins.
                    final Parameter param = new Parameter(field, false);

                    parameterMap.put(param.getName(), param);
                }
            }
        }

        // Order follows first insertion: outermost ancestor first, each class chain from general
        // to specific.
        this.parameters = parameterMap.values().toArray(new TestDescription.Parameter[parameterMap.size()]);
    }

    /**
     * Builds a description from explicit values; NAME, ID and SHORT_ID must be present and
     * non-empty before any field is set, otherwise IllegalArgumentException is thrown.
     */
    TestDescription(final TestType ttype, final Map<DescriptionType, String> descItems, final String reqs[], final String refs[], final com.melnerio.offcard.trex.core.documentation.Author auth, final Authors auths, final Parameter params[])
    {
        super();

        final ArrayList<Parameter> parameters = new ArrayList<>();

        String text;

        if ((text = descItems.get(DescriptionType.NAME)) == null || text.length() == 0)
        {
            throw new IllegalArgumentException("missing " + DescriptionType.NAME + " for test description");
        }

        if ((text = descItems.get(DescriptionType.ID)) == null || text.length() == 0)
        {
            throw new IllegalArgumentException("missing " + DescriptionType.ID + " for test description");
        }

        if ((text = descItems.get(DescriptionType.SHORT_ID)) == null || text.length() == 0)
        {
            throw new IllegalArgumentException("missing " + DescriptionType.SHORT_ID + " for test description");
        }

        this.testType = ttype;

        this.descriptions = new String[NUMBER_OF_TYPES];

        // Every given entry is stored trimmed, including the three identity entries checked above;
        // types absent from the map stay null.
        for (final DescriptionType type : DescriptionType.values())
        {
            if ((text = descItems.get(type)) != null)
            {
                this.descriptions[type.ordinal()] = text.trim();
            }
        }

        // Fields are still null here, so each setter applies its value; each setter only assigns
        // when its field is null.
        this.setCoveredRequirements(reqs);
        this.setReferences(refs);
        this.setAuthors(auth, auths);

        // Null entries, invalid parameters and parameters equal to an earlier one are dropped, and
        // the given order is kept.
        if (params != null)
        {
            for (final Parameter param : params)
            {
                if (param != null && param.isValid() && !parameters.contains(param))
                {
                    parameters.add(param);
                }
            }
        }

        this.parameters = parameters.toArray(new Parameter[parameters.size()]);
    }








    // VIEW

    public boolean describesTestCase()
    {
        return this.testType == TestType.CASE;
    }

    public boolean describesTestScenario()
    {
        return this.testType == TestType.SCENARIO;
    }

    public boolean describesTestPreparation()
    {
        return this.testType == TestType.PREPARATION;
    }

    public String getDescription(final DescriptionType type)
    {
        // Returns null for an empty slot; callers can check hasDescription or test the result.
        return this.descriptions[type.ordinal()];
    }

    public String[] getCoveredRequirements()
    {
        // Returns a copy, so changes by the caller do not reach this object; with nothing recorded
        // an empty array is returned instead of null.
        return this.coveredRequirements != null ? Arrays.copyOf(this.coveredRequirements, this.coveredRequirements.length) : new String[0];
    }

    /**
     * Trims each entry, turns null entries into empty strings, then compacts in place so empty
     * entries disappear and the order of the rest is kept.
     */
    private void setCoveredRequirements(final String[] reqs)
    {
        if ((this.coveredRequirements == null) && (reqs != null) && (reqs.length > 0))
        {
            this.coveredRequirements = new String[reqs.length];

            for (int i = 0; i < reqs.length; i++)
            {
                this.coveredRequirements[i] = (reqs[i] != null ? reqs[i].trim() : "");
            }

            // j is the count of live entries; each removal shifts the tail left by one and shrinks
            // j. Example: {" A", "", null, "B "} becomes {"A", "", "", "B"}; i=1 is empty, j
            // becomes 3 and the array is {"A", "", "B", "B"}; i=1 is empty again, j becomes 2 and
            // the array is {"A", "B", "B", "B"}; the result is {"A", "B"}.
            int j = this.coveredRequirements.length;

            for (int i = 0; i < j; i++)
            {
                if (this.coveredRequirements[i].length() == 0)
                {
                    for (int k = i, m = --j; k < m; k++)
                    {
                        this.coveredRequirements[k] = this.coveredRequirements[k + 1];
                    }

                    // re-check the entry shifted into this slot
                    i--;
                }
            }

            // If every entry was blank the field falls back to null, so hasCoveredRequirements
            // reports false and the getter returns an empty array.
            this.coveredRequirements = (j > 0) ? Arrays.copyOf(this.coveredRequirements, j) : null;
        }
    }

    public String[] getReferences()
    {
        return this.references != null ? Arrays.copyOf(this.references, this.references.length) : new String[0];
    }

    /**
     * Same trimming and compaction as setCoveredRequirements, applied to references.
     */
    private void setReferences(final String[] refs)
    {
        if ((this.references == null) && (refs != null) && (refs.length > 0))
        {
            this.references = new String[refs.length];

            for (int i = 0; i < refs.length; i++)
            {
                this.references[i] = (refs[i] != null ? refs[i].trim() : "");
            }

            int j = this.references.length;

            for (int i = 0; i < j; i++)
            {
                if (this.references[i].length() == 0)
                {
                    for (int k = i, m = --j; k < m; k++)
                    {
                        this.references[k] = this.references[k + 1];
                    }

                    // re-check the entry shifted into this slot
                    i--;
                }
            }

            this.references = (j > 0) ? Arrays.copyOf(this.references, j) : null;
        }
    }

    public Author[] getAuthors()
    {
        return this.authors != null ? Arrays.copyOf(this.authors, this.authors.length) : new Author[0];
    }

    /**
     * The single author comes first, then the container's entries in order; entries whose trimmed
     * name is empty are dropped, and container entries equal to one already collected are skipped.
     */
    private void setAuthors(final com.melnerio.offcard.trex.core.documentation.Author auth, final Authors auths)
    {
        final ArrayList<Author> auts = new ArrayList<>();

        Author toBeAdded;

        if (auth != null)
        {
            if ((toBeAdded = new Author(auth)).isValid())
            {
                auts.add(toBeAdded);
            }
        }

        if (auths != null)
        {
            for (com.melnerio.offcard.trex.core.documentation.Author nextAuthor : auths.value())
            {
                toBeAdded = new Author(nextAuthor);

                if (toBeAdded.isValid() && !auts.contains(toBeAdded))
                {
                    auts.add(toBeAdded);
                }
            }
        }

        // Stored as null when no valid author remains, matching the convention for requirements
        // and references.
        this.authors = auts.size() > 0 ? auts.toArray(new Author[auts.size()]) : null;
    }

    public Parameter[] getParameters()
    {
        return this.parameters != null ? Arrays.copyOf(this.parameters, this.parameters.length) : new Parameter[0];
    }

    /**
     * Only the text slots count; NAME, ID and SHORT_ID are ignored because the reflective
     * constructor always fills them from the anchor.
     */
    public boolean hasDescription()
    {
        boolean result = false;

        for (final DescriptionType type : DescriptionType.values())
        {
            if ((type != DescriptionType.NAME) && (type != DescriptionType.ID) && (type != DescriptionType.SHORT_ID))
            {
                result |= this.descriptions[type.ordinal()] != null;
            }
        }

        return result;
    }

    public boolean hasID()
    {
        // An ID is reported only when it differs from the name, so an element whose ID equals its
        // name is treated as having none.
        return !this.descriptions[DescriptionType.NAME.ordinal()].equals(this.descriptions[DescriptionType.ID.ordinal()]);
    }

    public boolean hasCoveredRequirements()
    {
        return (this.coveredRequirements != null) && (this.coveredRequirements.length > 0);
    }

    public boolean hasReferences()
    {
        return (this.references != null) && (this.references.length > 0);
    }

    public boolean hasAuthors()
    {
        return (this.authors != null) && (this.authors.length > 0);
    }

    public boolean hasParameters()
    {
        return (this.parameters != null) && (this.parameters.length > 0);
    }

    @Override
    public String toString()
    {
        // The formatter is created lazily and reused; a FormattingException is rethrown unchecked,
        // because toString cannot declare checked exceptions.
        try
        {
            PlainTextFormatter formatter;

            if (this.textFormatter == null)
            {
                this.textFormatter = formatter = new PlainTextFormatter();
            } else
            {
                formatter = this.textFormatter;
            }

            return formatter.format(this);
        } catch (final FormattingException fx)
        {
            throw new IllegalStateException("formatting failed", fx);
        }
    }

    /**
     * Lets callers choose the output format; whatever the formatter returns is passed through, and
     * its FormattingException propagates.
     */
    public Object formatDescription(final DescriptionFormatter<?, ?> formatter) throws FormattingException
    {
        return formatter.format(this);
    }





    /**
     * Checks the class and then each superclass in turn until the chain ends, so the nearest class
     * carrying the annotation supplies it and null means no class has it.
     */
    private static <A extends Annotation> A getAnnotation(final Class<?> clazz, final Class<A> annotation)
    {
        A result = clazz.getAnnotation(annotation);

        Class<?> superClass;

        if ((result == null) && ((superClass = clazz.getSuperclass()) != null))
        {
            result = getAnnotation(superClass, annotation);
        }

        return result;
    }

    /**
     * Looks up the public no-argument method; if it has no annotation, the superclass's method of
     * the same name is tried. The search ends with null as soon as a class in the chain has no
     * such public method.
     */
    private static <A extends Annotation> A getAnnotation(final Class<?> clazz, final String method, final Class<A> annotation)
    {
        A result;

        try
        {
            result = clazz.getMethod(method).getAnnotation(annotation);

            Class<?> superClass;

            if ((result == null) && ((superClass = clazz.getSuperclass()) != null))
            {
                result = getAnnotation(superClass, method, annotation);
            }
        } catch (final NoSuchMethodException nsmx)
        {
            result = null;
        }

        return result;
    }

    /**
     * Normalized copy of an author annotation: values are trimmed and empty values become null.
     */
    public static final class Author
    {
        private final String name;
        private final String email;
        private final String phone;

        Author(final com.melnerio.offcard.trex.core.documentation.Author auth)
        {
            final String authorname = auth.value().trim();
            final String authoremail = auth.eMail().trim();
            final String authorphone = auth.phone().trim();

            this.name = (authorname.length() > 0) ? authorname : null;
            // E-mail and phone are kept only when a name exists, so an invalid author carries no
            // contact data.
            this.email = ((this.name != null) && (authoremail.length() > 0)) ? authoremail : null;
            this.phone = ((this.name != null) && (authorphone.length() > 0)) ? authorphone : null;
        }

        boolean isValid()
        {
            return this.name != null;
        }

        public String getName()
        {
            return this.name;
        }

        public boolean hasEmailAddress()
        {
            return this.email != null;
        }

        public String getEmailAddress()
        {
            return this.email;
        }

        public boolean hasPhoneNumber()
        {
            return this.phone != null;
        }

        public String getPhoneNumber()
        {
            return this.phone;
        }

        @Override
        public String toString()
        {
            // Example output: "Author: Jo (e-mail: a@b, phone: 12)"; the parenthesized part is
            // omitted when both contact fields are null.
            final StringBuilder result = new StringBuilder("Author: ").append(this.name);

            if ((this.email != null) || (this.phone != null))
            {
                result.append(" (");

                if (this.email != null)
                {
                    result.append("e-mail: ").append(this.email);
                }

                if ((this.email != null) && (this.phone != null))
                {
                    result.append(", ");
                }

                if (this.phone != null)
                {
                    result.append("phone: ").append(this.phone);
                }

                result.append(")");
            }

            return result.toString();
        }

        @Override
        public boolean equals(final Object obj)
        {
            // Null-safe comparison of all three fields; setAuthors relies on it to skip
            // duplicates.
            boolean result = obj instanceof Author;

            if (result)
            {
                final Author toBeCompared = (Author) obj;

                result = (this.name == null ? toBeCompared.name == null : this.name.equals(toBeCompared.name)) &&
                         (this.email == null ? toBeCompared.email == null : this.email.equals(toBeCompared.email)) &&
                         (this.phone == null ? toBeCompared.phone == null : this.phone.equals(toBeCompared.phone));
            }

            return result;
        }

        @Override
        public final int hashCode()
        {
            // Each null field contributes its own fixed constant, and values are combined by XOR,
            // so authors that are equal under equals hash alike.
            return (this.name == null ? 0x11110 : this.name.hashCode()) ^
                   (this.email == null ? 0x222200 : this.email.hashCode()) ^
                   (this.phone == null ? 0x3333000 : this.phone.hashCode());
        }
    }

    public static final class Parameter
    {
        private final String  name;
        private final String  type;
        private final String  fullType;
        private final String  description;
        private final String  cartesianProductWith;
        private final boolean inherited;

        /**
         * Expects the field to carry the framework's Parameter annotation, since its
         * cartesianProductWith value is read without a null check; the constructor above calls
         * this only for such fields.
         */
        Parameter(final Field field, final boolean inherited)
        {
            final Class<?>                          parameterType = field.getType();
            final Description                 descriptionAnno = field.getAnnotation(Description.class);
            final com.melnerio.offcard.trex.core.Parameter parameter = field.getAnnotation(com.melnerio.offcard.trex.core.Parameter.class);

            this.name = field.getName();
            this.type = parameterType.getSimpleName();
            this.fullType = parameterType.getName();
            // A missing Description annotation yields an empty string rather than null, so the
            // description getters need no null handling.
            this.description = descriptionAnno != null ? descriptionAnno.value().trim() : "";
            this.cartesianProductWith = parameter.cartesianProductWith().trim();
            this.inherited = inherited;
        }

        /**
         * Name and the two type strings may be null here; isValid reports that, and the explicit
         * TestDescription constructor drops such parameters.
         */
        Parameter(final String name, final String type, final String fullType, final String description, final String cartesianProductWith, final boolean inherited)
        {
            super();

            this.name = name;
            this.type = type;
            this.fullType = fullType;
            this.description = description != null ? description.trim() : "";
            this.cartesianProductWith = cartesianProductWith != null ? cartesianProductWith.trim() : "";
            this.inherited = inherited;
        }

        boolean isValid()
        {
            return (this.name != null) && (this.type != null) && (this.fullType != null);
        }

        public String getName()
        {
            return this.name;
        }

        public String getType()
        {
            return this.type;
        }

        public String getFullType()
        {
            return this.fullType;
        }

        public boolean hasDescription()
        {
            return this.description.length() > 0;
        }

        public String getDescription()
        {
            return this.description;
        }

        public boolean hasCartesianProductWith()
        {
            return this.cartesianProductWith.length() > 0;
        }

        public String getCartesianProductWith()
        {
            return this.cartesianProductWith;
        }

        public boolean isInherited()
        {
            return this.inherited;
        }

        @Override
        public String toString()
        {
            // Example output: "Parameter: [inherited] count (int, *other) - number of rounds"; the
            // marker, the partner and the description each appear only when present.
            final StringBuilder result = new StringBuilder("Parameter: ");

            if (this.inherited)
            {
                result.append("[inherited] ");
            }

            result.append(this.name).append(" (").append(this.type);

            if (this.cartesianProductWith.length() > 0)
            {
                result.append(", *").append(this.cartesianProductWith);
            }

            result.append(')');

            if (this.description.length() > 0)
            {
                result.append(" - ").append(this.description);
            }

            return result.toString();
        }

        @Override
        public boolean equals(final Object obj)
        {
            boolean result = obj instanceof Parameter;

            if (result)
            {
                final Parameter toBeCompared = (Parameter) obj;

                // All six fields must match, including the inherited flag, so the same field seen
                // from an ancestor and from the element itself are not equal.
                result = this.name.equals(toBeCompared.name) &&
                         this.type.equals(toBeCompared.type) &&
                         this.fullType.equals(toBeCompared.fullType) &&
                         this.description.equals(toBeCompared.description) &&
                         this.cartesianProductWith.equals(toBeCompared.cartesianProductWith) &&
                         (this.inherited == toBeCompared.inherited);
            }

            return result;
        }

        @Override
        public final int hashCode()
        {
            // Combines the string hashes by XOR, with one of two constants for the inherited flag,
            // so parameters equal under equals hash alike.
            return this.name.hashCode() ^
                   this.type.hashCode() ^
                   this.fullType.hashCode() ^
                   this.fullType.hashCode() ^
                   this.description.hashCode() ^
                   this.cartesianProductWith.hashCode() ^
                   (this.inherited ? 0x01010101 : 0x10101010);
        }
    }
}
