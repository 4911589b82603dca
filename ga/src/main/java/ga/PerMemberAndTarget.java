/*
 * Defines a per-clause limited to shadows that have a target, with a narrower kind mask than
 * PerMember and no runtime test. Its residue records the join point static part variable as the
 * aspect instance. codeOfGetAspectInstance emits follow-up bytecode that starts from a static part
 * already on the operand stack. It reaches the join point's reflective member and then pushes the
 * concrete aspect class, leaving both values for the code that follows.
 */
package ga;

import java.io.IOException;
import java.util.Map;

import org.aspectj.apache.bcel.Constants;
import org.aspectj.apache.bcel.generic.InstructionFactory;
import org.aspectj.apache.bcel.generic.InstructionList;
import org.aspectj.apache.bcel.generic.ObjectType;
import org.aspectj.apache.bcel.generic.Type;
import org.aspectj.util.FuzzyBoolean;
import org.aspectj.weaver.CompressingDataOutputStream;
import org.aspectj.weaver.ISourceContext;
import org.aspectj.weaver.ResolvedType;
import org.aspectj.weaver.Shadow;
import org.aspectj.weaver.UnresolvedType;
import org.aspectj.weaver.VersionedDataInputStream;
import org.aspectj.weaver.World;
import org.aspectj.weaver.ast.Literal;
import org.aspectj.weaver.ast.Test;
import org.aspectj.weaver.patterns.Bindings;
import org.aspectj.weaver.patterns.ExposedState;
import org.aspectj.weaver.patterns.FastMatchInfo;
import org.aspectj.weaver.patterns.IScope;
import org.aspectj.weaver.patterns.PatternNodeVisitor;
import org.aspectj.weaver.patterns.PerClause;
import org.aspectj.weaver.patterns.Pointcut;

public class PerMemberAndTarget extends PerClause {
	
	private static final String ORG_ASPECTJ_LANG = "org.aspectj.lang.";
	
    // permember kinds without constructor call and preinitialization
    private static final int kinds =
        PerMember.kinds
        - 4
        - 256;
	
	@Override
	public PerClause concretize(ResolvedType inAspect) {
		PerMemberAndTarget ret = new PerMemberAndTarget();
        ret.copyLocationFrom(this);
        // The copy keeps this declaration's source location and is bound to the given aspect; this
        // instance is left unchanged.
        ret.inAspect = inAspect;
        return ret;
	}
			
	/** get this perClause kind - perThis, perTarget... */
    @Override
    public PerClause.Kind getKind() { return PERMEMBERANDTARGET; }

    /**
     * @return a string that represents this perMemberAndTarget clause
     */
    @Override
    public String toDeclarationString() {
        return "perMemberAndTarget()";
    }
   
    @Override
    public FuzzyBoolean fastMatch(FastMatchInfo info) {
    	// YES at fast-match time admits every type, so the target check is left to matchInternal
    	// for each shadow.
    	return FuzzyBoolean.YES;
    }

    @Override
    public int couldMatchKinds() {
        // Starts from PerMember's mask and removes two more kinds, so any change to
        // PerMember.kinds carries over here.
        return kinds;
    }
    

    @Override
    protected FuzzyBoolean matchInternal(Shadow shadow) {
    	// Matching depends only on whether the shadow has a target; shadows without one fail even
    	// when their kind is allowed.
    	return FuzzyBoolean.fromBoolean(shadow.hasTarget());
    }

    @Override
    protected void resolveBindings(IScope scope, Bindings bindings) {
    }
    
    @Override
    protected Test findResidueInternal(Shadow shadow, ExposedState state) {
    	// Unlike PerMember, the exposed state receives the shadow's static part variable as the
    	// aspect instance, and the TRUE residue adds no runtime test.
    	state.setAspectInstance(shadow.getThisJoinPointStaticPartVar());
		return Literal.TRUE;
    }

    
    @Override
    public Pointcut parameterizeWith(Map<String, UnresolvedType> typeVariableMap, World w) {
        return this;
    }

    public static PerMemberAndTarget readPerClause_2(VersionedDataInputStream s, ISourceContext context)  throws IOException {
        PerMemberAndTarget ret = new PerMemberAndTarget();
        ret.readLocation(context, s);
        return ret;
    }
    
    @Override
    public void write(CompressingDataOutputStream s) throws IOException {
        // The kind tag precedes the location, and readPerClause_2 reads only the location back.
        PERMEMBERANDTARGET.write(s);
        writeLocation(s);
    }
    

	@Override
	public Object accept(PatternNodeVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
     
    public static PerClause readPerClause(VersionedDataInputStream s, ISourceContext context) throws IOException {
    		return readPerClause_2(s, context);
    }
    
	public static InstructionList codeOfGetAspectInstance(Type concreteAspectType, UnresolvedType inAspect, InstructionFactory fact, Shadow.Kind kind) {
		
	    // Emits no load of its own: the static part must already be on top of the stack when this
	    // list runs, because the first instruction calls getSignature on it.
	    InstructionList il = new InstructionList();

        /* get the signature */
    	il.append(fact.createInvoke("org.aspectj.lang.JoinPoint$StaticPart", "getSignature", new ObjectType("org.aspectj.lang.Signature"), Type.NO_ARGS, Constants.INVOKEINTERFACE));

    	// reflective member type returned by the signature (advice signatures yield a Method)
    	String memberType;
    	String signatureType;
		// Same mapping as in PerMember. For example, ConstructorExecution gives
		// ConstructorSignature.getConstructor returning java.lang.reflect.Constructor.
		if (kind == Shadow.MethodCall || kind == Shadow.MethodExecution) {
			memberType = "Method";
			signatureType = "Method";
		} else if (kind == Shadow.FieldGet || kind == Shadow.FieldSet) {
			memberType = "Field";
			signatureType = "Field";
		} else if (kind == Shadow.ConstructorCall || kind == Shadow.ConstructorExecution
				|| kind == Shadow.PreInitialization || kind == Shadow.Initialization) {
			memberType = "Constructor";
			signatureType = "Constructor";
		} else if (kind == Shadow.AdviceExecution) {
			memberType = "Method";
			signatureType = "Advice";
 		} else {
			// Kinds outside these branches abort weaving with an exception that names the kind.
			throw new RuntimeException("Advice in a perMemberAndTarget aspect cannot be applied to " + kind);
		}
		
		// cast to the correct signature type
		String sigTypeName = "org.aspectj.lang.reflect." + signatureType + "Signature";
		// The cast narrows the Signature returned above so the interface call on the specific
		// signature type is valid.
		il.append(fact.createCheckCast(new ObjectType(sigTypeName)));
		
        /* get correct object from the signature */
    	il.append(fact.createInvoke(sigTypeName, "get" + signatureType, new ObjectType("java.lang.reflect." + memberType), Type.NO_ARGS, Constants.INVOKEINTERFACE));
    	
    	// Pushes the concrete aspect type as a class constant on top of the member; no call
    	// follows, so both values stay on the stack for whatever the caller appends.
    	il.append(fact.createConstant(concreteAspectType));
    	
    	return il;
	}

}
