/*
 * Defines a per-clause that matches every shadow whose kind is in its mask, with no runtime test
 * and no aspect instance set in the residue. The instance is fetched by the bytecode that
 * codeOfGetAspectInstance emits instead. That bytecode turns the join point's static part into the
 * reflective Method, Field or Constructor behind the shadow. It passes that member, with one class
 * constant per requested parameter type, to a static aspect-of method chosen by how many types
 * there are.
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
import org.aspectj.weaver.AjcMemberMaker;
import org.aspectj.weaver.CompressingDataOutputStream;
import org.aspectj.weaver.ISourceContext;
import org.aspectj.weaver.ResolvedType;
import org.aspectj.weaver.Shadow;
import org.aspectj.weaver.UnresolvedType;
import org.aspectj.weaver.VersionedDataInputStream;
import org.aspectj.weaver.World;
import org.aspectj.weaver.ast.Literal;
import org.aspectj.weaver.ast.Test;
import org.aspectj.weaver.bcel.BcelVar;
import org.aspectj.weaver.bcel.Utility;
import org.aspectj.weaver.patterns.Bindings;
import org.aspectj.weaver.patterns.ExposedState;
import org.aspectj.weaver.patterns.FastMatchInfo;
import org.aspectj.weaver.patterns.IScope;
import org.aspectj.weaver.patterns.PatternNodeVisitor;
import org.aspectj.weaver.patterns.PerClause;
import org.aspectj.weaver.patterns.Pointcut;

public class PerMember extends PerClause {

    // all shadow kinds except static initialization, exception handlers and synchronization lock/unlock
    static final int kinds = 
        Shadow.ALL_SHADOW_KINDS_BITS - 128 - 2048 - 4096 - 8192;
	

	private static final String ORG_ASPECTJ_LANG = "org.aspectj.lang.";
	 
	
	@Override
	public PerClause concretize(ResolvedType inAspect) {
		// Builds a new clause rather than changing this one: the copy keeps this declaration's
		// source location and is bound to the given aspect, while this instance stays unbound.
		PerMember ret = new PerMember();
        ret.copyLocationFrom(this);
        ret.inAspect = inAspect;
		return ret;
	}
			
	/** get this perClause kind - perThis, perTarget... */
    @Override
    public PerClause.Kind getKind() { return PERMEMBER; }
    
    /**
     * @return a string that represents this permember clause
     */
    @Override
    public String toDeclarationString() {
        return "permember()";
    }
    
    @Override
    public FuzzyBoolean fastMatch(FastMatchInfo info) {   	
        // MAYBE defers every decision to per-shadow matching, which accepts all shadows of the
        // allowed kinds.
        return FuzzyBoolean.MAYBE;
    }
    
    
    @Override
    public int couldMatchKinds() {
        // PerMemberAndTarget derives its own mask from this field, so a change here changes what
        // both clauses can match.
        return kinds;
    }

    @Override
    protected FuzzyBoolean matchInternal(Shadow shadow) {  	
        return FuzzyBoolean.YES;
    }
    
    
    
	
    @Override
    protected void resolveBindings(IScope scope, Bindings bindings) {
    }

    @Override
    protected Test findResidueInternal(Shadow shadow, ExposedState state) {  	
    	// No aspect instance goes into the exposed state, and the TRUE residue means no runtime
    	// check is woven around the advice.
    	state.setAspectInstance(null);
		return Literal.TRUE;
    }


    @Override
    public Pointcut parameterizeWith(Map<String, UnresolvedType> typeVariableMap, World w) {
        // The clause holds nothing that depends on type variables, so the same object serves for
        // any mapping.
        return this;
    }
    
 
    
    public static PerMember readPerClause_2(VersionedDataInputStream s, ISourceContext context)  throws IOException {
        PerMember ret = new PerMember();
        ret.readLocation(context, s);
        return ret;
    }
    
    @Override
    public void write(CompressingDataOutputStream s) throws IOException {
        // The kind tag is written before the location, and readPerClause_2 reads only the location
        // back.
        PERMEMBER.write(s);
        writeLocation(s);
    }
    
	@Override
	public Object accept(PatternNodeVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

    public static PerClause readPerClause(VersionedDataInputStream s, ISourceContext context) throws IOException {
    		return readPerClause_2(s, context);
    }
    
    
    public static InstructionList codeOfGetAspectInstance(UnresolvedType inAspect, InstructionFactory fact, Shadow shadow, Type[] parameters) {
    	
   		InstructionList il = new InstructionList();
   		
   		/* get the signature */
   		BcelVar jpsp = (BcelVar) shadow.getThisJoinPointStaticPartVar(); 
        // Pushes the shadow's join point static part and calls getSignature on it, leaving a
        // Signature on the operand stack.
        jpsp.appendLoad(il, fact);
    	il.append(fact.createInvoke("org.aspectj.lang.JoinPoint$StaticPart", "getSignature", new ObjectType("org.aspectj.lang.Signature"), Type.NO_ARGS, Constants.INVOKEINTERFACE));
    	
    	// reflective member type returned by the signature (advice signatures yield a Method)
    	String memberType;
    	String signatureType;
        Shadow.Kind kind = shadow.getKind();
		// Picks the reflective member class and signature interface from the shadow kind. For
		// example, FieldSet gives FieldSignature.getField returning java.lang.reflect.Field, and
		// AdviceExecution gives AdviceSignature.getAdvice returning a java.lang.reflect.Method.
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
			// Any other kind, such as an exception handler, reaches no branch above, so weaving
			// stops with an exception naming the kind.
			throw new RuntimeException("Advice in a permember aspect cannot be applied to " + kind);
		}
		
		// cast to the correct signature type
		String sigTypeName = "org.aspectj.lang.reflect." + signatureType + "Signature";
		// getSignature is typed as Signature, so the cast is needed before the interface call on
		// the specific signature type below.
		il.append(fact.createCheckCast(new ObjectType(sigTypeName)));
		
		
        /* get correct object from the signature */
    	il.append(fact.createInvoke(sigTypeName, "get" + signatureType, new ObjectType("java.lang.reflect." + memberType), Type.NO_ARGS, Constants.INVOKEINTERFACE));
    	
    	// After the member, one class constant per parameter type is pushed in array order; an
    	// empty array pushes nothing.
    	for(Type type : parameters){
    		il.append(fact.createConstant(type));
    	}
        
    	// The aspect-of method is selected by arity. With two parameter types the stack holds
    	// member, type, type, and the two-type variant consumes all three, leaving only its
    	// result.
    	il.append(Utility.createInvoke(fact, Constants.INVOKESTATIC, AjcMemberMaker.perMemberAspectOfMethod(inAspect, parameters.length)));
        return il;
	}

}
