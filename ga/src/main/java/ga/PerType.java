/*
 * Defines a per-clause that matches every shadow kind except static initialization, with no
 * runtime test and no aspect instance in the residue. The instance is fetched instead by the
 * bytecode from codeOfGettingAspectInstance. That bytecode pushes one class constant per parameter
 * type and calls a static aspect-of method picked by how many there are; unlike PerMember, no
 * member object is pushed first. Equality and hashing depend only on the bound aspect, and
 * serialization keeps just the kind tag and location.
 */
package ga;

import java.io.IOException;
import java.util.Map;

import org.aspectj.apache.bcel.Constants;
import org.aspectj.apache.bcel.generic.InstructionFactory;
import org.aspectj.apache.bcel.generic.InstructionList;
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
import org.aspectj.weaver.bcel.Utility;
import org.aspectj.weaver.patterns.Bindings;
import org.aspectj.weaver.patterns.ExposedState;
import org.aspectj.weaver.patterns.FastMatchInfo;
import org.aspectj.weaver.patterns.IScope;
import org.aspectj.weaver.patterns.PatternNodeVisitor;
import org.aspectj.weaver.patterns.PerClause;
import org.aspectj.weaver.patterns.Pointcut;

public class PerType extends PerClause {

    // all shadow kinds except static initialization
    private static final int kinds = Shadow.ALL_SHADOW_KINDS_BITS-128;
	
	@Override
	public PerClause concretize(ResolvedType inAspect) {
		PerType ret = new PerType();
        // The new clause carries this declaration's location and is bound to the given aspect,
        // leaving this instance unbound.
        ret.copyLocationFrom(this);
        ret.inAspect = inAspect;
        return ret;
	}
	
	@Override
	public Test findResidueInternal(Shadow shadow, ExposedState state) {
		// No aspect instance is exposed, and the TRUE residue means no runtime check is woven.
		state.setAspectInstance(null);
		return Literal.TRUE;
	}
			
	/** get this perClause kind - perThis, perTarget... */
    @Override
    public PerClause.Kind getKind() { return PERTYPE; }

    /**
     * @return a string that represents this perType clause
     */
    @Override
    public String toDeclarationString() {
        return "pertype()";
    }
    
    @Override
    public String toString() {
    	// Printing a clause therefore shows its declaration form, pertype().
    	return toDeclarationString();
    }
    

    @Override
    public FuzzyBoolean fastMatch(FastMatchInfo info) {
        // MAYBE defers to per-shadow matching, which accepts every shadow of the allowed kinds.
        return FuzzyBoolean.MAYBE;
    }
    
    
    @Override
    public int couldMatchKinds() {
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
	public void write(CompressingDataOutputStream s) throws IOException {
        // The kind tag precedes the location, and readPerClause_2 reads only the location back.
        PERTYPE.write(s);
        writeLocation(s);
    }
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PerType)) return false;
		PerType o = (PerType)other;
		// Two clauses are equal when both are unbound or are bound to equal aspects, and source
		// location is ignored. hashCode follows the same rule, giving 0 for an unbound clause.
		return inAspect == null ? o.inAspect == null : inAspect.equals(o.inAspect);
	}

	@Override
	public int hashCode() {
		return inAspect == null ? 0 : inAspect.hashCode();
	}
	
    public static PerType readPerClause_2(VersionedDataInputStream s, ISourceContext context)  throws IOException {
        PerType ret = new PerType();
        ret.readLocation(context, s);
        return ret;
    }
    
    @Override
    public Pointcut parameterizeWith(Map<String, UnresolvedType> typeVariableMap, World w) {
        return this;
    }
    

	@Override
	public Object accept(PatternNodeVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
    

    public static PerClause readPerClause(VersionedDataInputStream s, ISourceContext context) throws IOException {
    		return readPerClause_2(s, context);
    }

	public static InstructionList codeOfGettingAspectInstance(UnresolvedType inAspect, InstructionFactory fact, Type[] parameters) {
		InstructionList il = new InstructionList();		
    	// With two parameter types this pushes two class constants, and the invoke below calls the
    	// two-type variant, which consumes both. An empty array pushes nothing and selects the
    	// variant for a count of 0.
    	for(Type type : parameters){
    		il.append(fact.createConstant(type));
    	}
		
		il.append(Utility.createInvoke(fact,Constants.INVOKESTATIC, AjcMemberMaker.pertypeAspectOfMethod(inAspect, parameters.length)));
       	
    	return il;
	}
}
