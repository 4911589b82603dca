package com.jalvilia.rapiddeploy.domain.link;

public interface IResourceLink {
}
